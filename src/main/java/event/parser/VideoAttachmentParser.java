package event.parser;

import android.text.TextUtils;
import android.util.Log;

import app.events.json.AttachmentMetadata;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.json.MetadataReplay;

/**
 * Handles video attachments tagged type:'1' and sets subType 3.
 */
public class VideoAttachmentParser extends EventDataParser implements AttachmentBodyParser {
    public static final Pattern tagPattern;

    public static final Pattern attachmentPattern;

    static {
        String tagRegex ="~\\[.*type:\\'1\\'.*\\].*";
        tagPattern = Pattern.compile(tagRegex, Pattern.DOTALL);
    }

    static {
        // Groups: 1 = RID, 2 = ext, 3 = optional or:, 4 = optional caption, 5 = optional {...}
        // metadata. The ext is matched but not stored.
        String attachmentRegex = "~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'1\\'\\sext:'([\\w\\.]*)\\'(?:\\sor:'([\\w\\.]*)')?(?: caption:\\'(.*)\\')?\\](?:(\\{.*\\}))?";
        attachmentPattern = Pattern.compile(attachmentRegex, Pattern.DOTALL);
    }

    @Override
    public boolean accepts(JSONObject json, boolean groupal) {
        return acceptsBody(json.optString("mb"), groupal);
    }

    @Override
    public boolean acceptsBody(String body, boolean groupal) {
        final Matcher matcher = tagPattern.matcher(body);
        return matcher.matches();
    }

    @Override
    public String parseBody(EventData eventData, String body, SipUri from, boolean group) {
        eventData.subType = 3;
        final Matcher matcher = attachmentPattern.matcher(body);
        if (matcher.find()) {
            try {
                String rid = matcher.group(1);
                eventData.extraData.put("data1", rid);
                String videoCaption = matcher.group(4);
                // Group 4 is null when the tag has no caption.
                eventData.extraData.put("data5", videoCaption);

                final String metadataJson = matcher.group(5);
                if (!TextUtils.isEmpty(metadataJson)) {
                    // A null result (malformed JSON) skips both duration and reply text.
                    final AttachmentMetadata metadata = parseMetadata(matcher.group(5));
                    if (metadata != null) {
                        final Integer duration = metadata.duration;
                        if(duration != null) {
                            // Stored as a decimal string, e.g. 42 → "42", and only when present.
                            eventData.extraData.put("data4", Integer.toString(duration));
                        }
                        final MetadataReplay replyTo = metadata.replyTo;
                        if (replyTo != null && !TextUtils.isEmpty(replyTo.confId)) {
                            eventData.originalSource = replyTo.confId;
                        }
                    }
                }
            } catch (NumberFormatException e) {
                Log.e("VideoAttachmentDataPar","AttachmentManager error parsing attachments", e);
            }
        }
        return body;
    }

}
