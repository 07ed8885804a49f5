package event.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

/**
 * Handles image attachments tagged type:'0' and sets subType 2.
 */
public class ImageAttachmentParser extends EventDataParser implements AttachmentBodyParser {
    public static final Pattern tagPattern;

    public static final Pattern attachmentPattern;

    static {
        String tagRegex = "~\\[.*type:\\'0\\'.*\\].*";
        tagPattern = Pattern.compile(tagRegex, Pattern.DOTALL);
    }

    static {
        // Groups: 1 = RID, 2 = ext (word chars and dots), 3 = optional or:, 4 = optional caption,
        // 5 = optional {...} metadata.
        String attachmentRegex = "~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'0\\'\\sext:'([\\w\\.]*)\\'(?:\\sor:'([\\w\\.]*)')?(?: caption:\\'(.*)\\')?\\](?:(\\{.*\\}))?";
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
        eventData.subType = 2;
        final Matcher matcher = attachmentPattern.matcher(body);
        if (matcher.find()) {
            try {
                final String rid = matcher.group(1);
                eventData.extraData.put("data1", rid);
                String fileExtension = matcher.group(2);
                eventData.extraData.put("data3", fileExtension);
                String imageCaption = matcher.group(4);
                // Group 4 is null when the tag has no caption.
                eventData.extraData.put("data5", imageCaption);

                final String metadataJson =matcher.group(5);
                if(!TextUtils.isEmpty(metadataJson)){
                    // extractReplayText returns "" on malformed JSON, so only readable reply text
                    // is set.
                    final String text = extractReplayText(metadataJson);
                    if(!TextUtils.isEmpty(text)){
                        eventData.originalSource = text;
                    }
                }
            } catch (NumberFormatException e) {
                Log.e("ImageAttachmentDataParser","AttachmentManager error parsing attachments", e);
            }
        }
        return body;
    }

}
