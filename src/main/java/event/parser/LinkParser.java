package event.parser;

import android.text.TextUtils;
import android.util.Patterns;

import app.chat.ui.HtmlUtils;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LinkEventData;

/**
 * Handles bodies that contain a link; sets subType 7.
 */
public class LinkParser extends EventDataParser implements AttachmentBodyParser {

    public static final Pattern urlPattern;

    static {
        final StringBuilder patternBuilder = new StringBuilder();
        // Wrapping WEB_URL in a group makes group 1 the whole URL and shifts WEB_URL's own groups
        // up by one.
        patternBuilder.append("(").append(Patterns.WEB_URL).append(")");
        urlPattern = Pattern.compile(patternBuilder.toString(), Pattern.CASE_INSENSITIVE);
    }

    @Override
    public boolean accepts(JSONObject json, boolean groupal) {
        return acceptsBody(json.optString("mb"), groupal);
    }

    @Override
    public boolean acceptsBody(String body, boolean groupal) {
        // Accepted only when a link is found and no e-mail address, whose domain would also match.
        final boolean contains = HtmlUtils.WEB_URL_PATTERN.matcher(body).find();
        final boolean exclude = HtmlUtils.EMAIL_PATTERN.matcher(body).find();

        return (contains && !exclude);
    }

    @Override
    public String parseBody(EventData eventData, String body, SipUri from, boolean group) {
        ((LinkEventData) eventData).subType = 7;

        // The body may start with the {...} reply metadata, as MessageParser returns it.
        final Matcher matcher = MessageParser.messagePattern.matcher(body);
        if (matcher.find()) {
            final String metadataJson = matcher.group(3);
            if (!TextUtils.isEmpty(metadataJson)) {
                final String text = extractReplayText(metadataJson);
                if (!TextUtils.isEmpty(text)) {
                    ((LinkEventData) eventData).originalSource = text;
                }
            }

            // Group 4 is the text after the metadata, link included.
            body = matcher.group(4);

        }
        ((LinkEventData) eventData).subType = 7;
        // data1 holds the text as replaced above; data2 holds the resolved URL.
        eventData.extraData.put("data1", body);
        String resolvedURL = ((LinkEventData) eventData).resolveUrl(body);
        eventData.extraData.put("data2", resolvedURL);
        return body;
    }
}
