package event.parser;

import android.text.TextUtils;
import android.util.Log;

import app.events.json.AttachmentMetadata;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.json.MetadataReplay;

/**
 * Handles file attachments tagged type:'6' and sets subType 6.
 */
public class FileAttachmentParser extends EventDataParser implements AttachmentBodyParser {
    public static final Pattern tagPattern;

    public static final Pattern attachmentPattern;

    static {
        String tagRegex ="~\\[.*type:\\'6\\'.*\\].*";
        tagPattern = Pattern.compile(tagRegex, Pattern.DOTALL);
    }

    static {
        // Groups: 1 = RID, 2 = ext up to the next quote, then any further attributes (a quoted
        // value may hold ']') before ']', 3 = optional {...} metadata JSON.
        String attachmentRegex = "~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'6\\'\\sext:\\'([^\\']*)\\'(?:\\s\\w+:\\'.*?\\'|[^\\]])*\\](?:(\\{.*\\}))?";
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
        eventData.subType = 6;
        final Matcher matcher = attachmentPattern.matcher(body);
        if (matcher.find()) {
            try {
                String rid = matcher.group(1);
                ((FileEventData) eventData).extraData.put("data1", rid);
                String fileExtension = matcher.group(2);
                ((FileEventData) eventData).extraData.put("data3", fileExtension );

                final String metadataJson = matcher.group(3);
                if (!TextUtils.isEmpty(metadataJson)) {
                    // Null result (malformed JSON) skips all metadata fields below.
                    final AttachmentMetadata metadata = parseMetadata(matcher.group(3));
                    if (metadata != null) {
                        String fileName = metadata.fileName;
                        ((FileEventData) eventData).extraData.put("data5", fileName);
                        long fileSize = metadata.size;
                        ((FileEventData) eventData).extraData.put("size", Long.toString(fileSize));
                        String mime = metadata.contentType;
                        ((FileEventData) eventData).extraData.put("data6", mime);

                        final MetadataReplay replyTo = metadata.replyTo;
                        if (replyTo != null && !TextUtils.isEmpty(replyTo.confId)) {
                            eventData.originalSource =  replyTo.confId;
                        }
                    }
                }
            } catch (NumberFormatException e) {
               Log.e("FileDataParser", "cannot parse data:" + eventData + " from body:" + body );
            }
        }
        return body;
    }

}
