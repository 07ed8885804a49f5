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
 * Handles attachment bodies tagged type:'2' and sets subType 4.
 */
public class AudioAttachmentParser extends EventDataParser implements AttachmentBodyParser {
    public static final Pattern tagPattern;

    public static final Pattern attachmentPattern;

    static {
        // Compiled without DOTALL, so '.' stops at line breaks and a body spanning several lines
        // is not accepted.
        String tagRegex = "~\\[.*type:\\'2\\'.*\\].*";
        tagPattern = Pattern.compile(tagRegex);
    }

    static {
        // Groups: 1 = RID, 2 = ext, 3 = optional trailing {...} metadata JSON.
        String attachmentRegex = "~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'2\\'\\sext:\\'(.*)\\'\\](?:(\\{.*\\}))?";
        attachmentPattern = Pattern.compile(attachmentRegex);
    }

    @Override
    public boolean accepts(JSONObject json, boolean groupal) {
        return acceptsBody(json.optString("mb"), groupal);
    }

    @Override
    public boolean acceptsBody(String body, boolean groupal) {
        final Matcher matcher = tagPattern.matcher(body);
        // matches() requires the whole body to fit the tag pattern, not just a part of it.
        return matcher.matches();
    }

    @Override
    public String parseBody(EventData eventData, String body, SipUri from, boolean group) {
        // subType is set even when the attachment pattern below finds nothing.
        eventData.subType = 4;
        final Matcher matcher = attachmentPattern.matcher(body);
        if (matcher.find()) {
            try {
                final String rid = matcher.group(1);
                eventData.extraData.put("data1", rid);
                // Group 3 is null when no metadata follows the tag; isEmpty covers null.
                final String metadataJson = matcher.group(3);
                if (!TextUtils.isEmpty(metadataJson)) {
                    final AttachmentMetadata metadata = parseMetadata(matcher.group(3));
                    if (metadata != null) {
                        final Integer duration = metadata.duration; 
                        if(duration != null) {
                            // Stored as a decimal string, e.g. 15 → "15", and only when the
                            // metadata has a duration.
                            eventData.extraData.put("data4", Integer.toString(duration));
                        }
                        
                        final MetadataReplay replyTo = metadata.replyTo;
                        if (replyTo != null && !TextUtils.isEmpty(replyTo.confId)) {
                            eventData.originalSource =  replyTo.confId;
                        }
                    }
                }
            } catch (NumberFormatException e) {
                Log.e("AudoAtachmentDataParser","AttachmentManager error parsing attachments", e);
            }
        }
        return body;
    }

}
