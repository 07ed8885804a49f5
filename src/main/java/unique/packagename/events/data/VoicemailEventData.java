package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;

import unique.packagename.events.EventsContract;

/**
 * Voicemail (type 2): data1 holds its length in seconds and data2 the voicemail id, dialled as
 * "950msg" + id to listen to it.
 */
public class VoicemailEventData extends EventData {

	public VoicemailEventData() {
	}

	public VoicemailEventData(Cursor cursor) {
		super(cursor);
	}

	public VoicemailEventData(EventData eventData) {
		super(eventData);
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public Uri getContentUri() {
		return EventsContract.Voicemails.voicemailsUri;
	}

	@Override
	public EventData createEmpty() {
		return new VoicemailEventData();
	}
}
