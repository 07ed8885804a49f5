package unique.packagename.events.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.jalvatra.sip.SipFormattedUri;

import java.util.regex.Matcher;

import app.chat.ui.HtmlUtils;

/**
 * Message carrying a link (subtype 7): data1 the text, data2 the link, and once LinkEventFactory
 * has fetched the page data3 its title, data4 its description and data5 its image.
 */
public class LinkEventData extends EventData {

	public LinkEventData() {
	}

	public LinkEventData(Cursor cursor) {
		super(cursor);
	}

	public LinkEventData(EventData eventData) {
		super(eventData);
	}

	public LinkEventData(SipFormattedUri uri, long timestamp, int direction, String text) {
		super(uri, timestamp, direction);
		setDisplayName(uri.displayName);
		subType = 7;
		type = 3;
		putData("data1", text);
		putData("data2", resolveUrl(text));
	}

	@Override
	public EventData createEmpty() {
		return new LinkEventData();
	}

	/**
	 * The first web address in the text, with "http://" put before one that has no scheme; "" when
	 * the text has none.
	 */
	public String resolveUrl(String text) {
		if (TextUtils.isEmpty(text)) {
			return "";
		}
		Matcher matcher = HtmlUtils.WEB_URL_PATTERN.matcher(text);
		if (!matcher.find()) {
			return "";
		}
		String url = matcher.group(1);
		return url.contains("://") ? url : "http://" + url;
	}

	public String getUrl() {
		return getData("data2");
	}

	public String getTitle() {
		return getData("data3");
	}

	public String getImageUrl() {
		return getData("data5");
	}

	@Override
	public String getPreviewText() {
		return getData("data1");
	}
}
