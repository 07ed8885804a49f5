package event.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;

/**
 * Handles contact cards tagged type:'5' and sets subType 5.
 */
public class ContactVCardParser extends EventDataParser implements AttachmentBodyParser {

    public static final Pattern tagPattern;

    public static final Pattern attachmentPattern;

    static {
        String tagRegex = "~\\[.*type:\\'5\\'.*\\].*";
        tagPattern = Pattern.compile(tagRegex, Pattern.DOTALL);
    }

    static {
        // Group 1 = optional {...} metadata, group 2 = everything after it, taken as the vCard
        // text; DOTALL lets it span lines.
        String attachmentRegex = "~\\[ATT\\sRID:\\'.*\\'\\stype:\\'5\\'\\sext:\\'.*\\'\\](?:(\\{.*\\}))?(.*)";
        attachmentPattern = Pattern.compile(attachmentRegex, Pattern.DOTALL);
    }

    public static final Pattern metadataPattern;

    static {
        String metadataRegex = "(?:(\\{.*\\}))";
        metadataPattern = Pattern.compile(metadataRegex, Pattern.DOTALL);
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
        eventData.subType = 5;
        final Matcher matcher = attachmentPattern.matcher(body);
        if (matcher.find()) {
            try {
                // eventData must be a ContactVCardEventData; only NumberFormatException is caught
                // here, so a failed cast propagates.
                String vcard = matcher.group(2);
                ((ContactVCardEventData) eventData).setVCard(vcard);
            } catch (NumberFormatException e) {
                Log.e("ContactVCardDataParser", "cannot parse data:" + eventData + " from body:" + body );
            }
        }
        // Searched on the whole body, apart from the match above; the greedy braces span from the
        // first '{' to the last '}'.
        final Matcher matcherMetadata = metadataPattern.matcher(body);
        if(matcherMetadata.find()){
            try{
                final String metadataJson = matcherMetadata.group(1);
                if (!TextUtils.isEmpty(metadataJson)) {
                    // Returns "" for malformed JSON, so only readable reply text is set.
                    final String text = extractReplayText(metadataJson);
                    if(!TextUtils.isEmpty(text)){
                        eventData.originalSource = text;
                    }
                }
            } catch (NumberFormatException e) {
                Log.e("ContactVCardDataParser", "cannot parse data:" + eventData + " from body:" + body );
            }

        }
        return body;
    }

}
