package app.chat.ui;

import app.contacts.StringUtil;

import android.text.TextUtils;

import common.util.log.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HtmlUtils deals with HTML.
 */
public class HtmlUtils {

    /** Web URL pattern. */
    public static final Pattern WEB_URL_PATTERN = Pattern.compile(
            "(" + android.util.Patterns.WEB_URL + ")", Pattern.CASE_INSENSITIVE);

    /** E-mail pattern. */
    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "(" + android.util.Patterns.EMAIL_ADDRESS + ")", Pattern.CASE_INSENSITIVE);

    /**
     * Converts the input to HTML.
     *
     * @param input
     *            input string
     * @return String with all URLs and e-mail addresses enclosed
     *         into &lt;a href=&quot;...&quot;&gt; and &lt;/a&gt; tags,
     *         line breaks replaced by &lt;br&gt;, emoticons replaced by &lt;img&gt; tags
     *         and all remaining text HTML-encoded
     */
    public static String linkify(String input) {
        // Find every from WEBURL, build <a> element with URL and replace
        StringBuilder sb = new StringBuilder();
        // URLs are matched first. The text between them goes through e-mail, line break and
        // emoticon conversion, so each plain fragment is encoded exactly once. A null input throws
        // NullPointerException.
        Pattern p = Pattern.compile("(" + android.util.Patterns.WEB_URL + ")");
        Matcher m = p.matcher(input);
        int last = 0;
        while (m.find()) {
            String url = m.group(1);
            String url2;
            if (url.contains("://")) {
                url2 = url;
            } else {
                url2 = "http://" + url;
            }
            sb.append(linkifyEmails(input.substring(last, m.start())));
            // The href and the visible text are HTML-encoded separately.
            sb.append(String.format("<a href=\"%s\">%s</a>",
                    TextUtils.htmlEncode(url2), TextUtils.htmlEncode(url)));
            last = m.end();
        }
        // Adds the text after the last match, or the whole input when there is none. An empty
        // input gives an empty result.
        sb.append(linkifyEmails(input.substring(last)));
        return sb.toString();
    }

    private static String linkifyEmails(String s) {
        // Find every from EMAILADDRESS, build <a> element with a mailto: link and replace
        StringBuilder sb = new StringBuilder();
        Pattern p = Pattern.compile("(" + android.util.Patterns.EMAIL_ADDRESS + ")");
        Matcher m = p.matcher(s);
        int last = 0;
        while (m.find()) {
            // Encoded once and used both as the mailto target and as the link text.
            String mail = TextUtils.htmlEncode(m.group(1));
            sb.append(convertLineBreaks(s.substring(last, m.start())));
            sb.append(String.format("<a href=\"mailto:%s\">%s</a>", mail, mail));
            last = m.end();
        }
        sb.append(convertLineBreaks(s.substring(last)));
        return sb.toString();
    }

    private static String convertLineBreaks(String s) {
        //Find every \n and substitue it with <br>
        StringBuilder sb = new StringBuilder();
        // Limit -1 keeps trailing empty parts, so "a\n" becomes "a<br>" and "\n\n" gives two <br>.
        String[] lines = s.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append("<br>");
            }
            sb.append(convertEmoticons(lines[i]));
        }
        return sb.toString();
    }

    private static String convertEmoticons(String s) {
        StringBuilder sb = new StringBuilder();
        //Find every emoticon and convert it to <img> tag
        Matcher m = Emoticons.emoticonPattern.matcher(s);
        int last = 0;
        while(m.find()) {
            String emoticon = m.group(1);
            String escapedEmoticon;
            try {
                // If encoding fails, the image gets an empty src and the rest of the message is
                // still converted.
                escapedEmoticon = StringUtil.escapeXml(emoticon);
            } catch (Throwable t) {
                Logger.ErrorLogger.error("MessageHtmlFormatter error encoding img tag: " + t);
                escapedEmoticon = "";
            }
            // The emoticon text itself goes only into the src attribute, never into the visible
            // text.
            sb.append(TextUtils.htmlEncode(s.substring(last, m.start())));
            sb.append(String.format("<img src=\"%s\"/>", escapedEmoticon));
            last = m.end();
        }
        sb.append(TextUtils.htmlEncode(s.substring(last)));
        return sb.toString();
    }
}
