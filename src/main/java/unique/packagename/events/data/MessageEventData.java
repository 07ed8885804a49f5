package unique.packagename.events.data;

import android.database.Cursor;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.util.UUID;

import app.util.StringBuilders;

/**
 * Text message (subtype 0); data1 holds the text.
 */
public class MessageEventData extends EventData {

	public MessageEventData() {
		// a 1:1 chat event, as GroupChatEventData is type 4
		type = 3;
	}

	public MessageEventData(Cursor cursor) {
		super(cursor);
	}

	public MessageEventData(EventData eventData) {
		super(eventData);
	}

	public MessageEventData(SipFormattedUri uri, long timestamp, int direction, String text) {
		super(uri, timestamp, direction);
		setDisplayName(uri.displayName);
		subType = 0;
		type = 3;
		putData("data1", text);
	}

	/**
	 * A new outgoing message with a random six-character confId; a known contact gives the display
	 * name.
	 */
	public static MessageEventData create(SipFormattedUri uri, String text, Contact contact) {
		MessageEventData data = new MessageEventData(uri, StringBuilders.now(), 0, text);
		data.confId = UUID.randomUUID().toString().substring(2, 8);
		if (contact != null) {
			data.setDisplayName(contact.name);
		}
		return data;
	}

	@Override
	public EventData createEmpty() {
		return new MessageEventData();
	}

	@Override
	public String getPreviewText() {
		return getData("data1");
	}
}
