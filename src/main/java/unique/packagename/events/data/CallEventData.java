/*
 * Stores a call log entry. The constructor records the result code under data1, and setExtension
 * stores the extension under data2. The count field comes from an optional cursor column or from
 * the parcel, where it is written after the superclass fields and read back in that same order.
 */
package unique.packagename.events.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.StringBuilders;

import com.jalvatra.sip.SipFormattedUri;

import unique.packagename.events.EventsContract;

public class CallEventData extends EventData {
	@Override
	public int getType() {
		return 1;
	}

	/**
	 * Filled only from a cursor with a "count" column or from a parcel; otherwise it stays 0.
	 */
	public int count;

	public CallEventData() {
	}

	public CallEventData(EventData flat) {
		super(flat);
	}

	@Override
	public EventData createEmpty() {
		return new CallEventData();
	}

	public CallEventData(SipFormattedUri sipUri, int timestamp, int code, boolean wasNew) {
		super(sipUri, StringBuilders.now(), timestamp);
		setDisplayName(sipUri.displayName);
		// Stored as 1 or 0 from the flag.
		this.newFlag = wasNew ? 1 : 0;
		this.extraData.put("data1", Integer.toString(code));
	}

	@Override
	public void saveToDatabase(Context context, boolean notifyOnInsert) {
		super.saveToDatabase(context, notifyOnInsert);
	}

	@Override
	public void setExtension(String value) {
		this.extraData.put("data2", value);
	}

	@Override
	public Uri getContentUri() {
		return EventsContract.Calls.callsUri;
	}

	public static final Parcelable.Creator<CallEventData> CREATOR = new Parcelable.Creator<CallEventData>() {

		@Override
		public CallEventData createFromParcel(Parcel source) {
			return new CallEventData(source);
		}

		@Override
		public CallEventData[] newArray(int size) {
			return new CallEventData[size];
		}
	};

	public CallEventData(Cursor original) {
		super(original);

		int idxCount = original.getColumnIndex("count");

		// getColumnIndex returns -1 for an absent column, so queries without "count" leave it at
		// 0.
		if (idxCount > -1)
			this.count = original.getInt(idxCount);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Must follow the superclass fields, because the parcel constructor reads count after
		// super(source).
		dest.writeInt(this.count);
	}

	public CallEventData(Parcel source) {
		super(source);
		this.count = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
