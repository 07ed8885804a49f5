/*
 * Represents an audio attachment event. It reuses the image attachment behaviour and adds the
 * clip's length. At construction, calculateDuration reads the file's length with
 * MediaMetadataRetriever, which reports milliseconds, and stores it as a string under data4.
 * toJson2 later reads that value back, recomputes it from the file when it is missing or zero, and
 * serializes it with Gson together with the conference id of any replied-to event. The cursor,
 * parcel and copy constructors only delegate to the superclass.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import app.events.json.AttachmentMetadata;

import app.util.StringBuilders;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;

import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.json.MetadataReplay;

public class AudioAttachmentEventData extends ImageAttachmentEventData
{
	@Override
	public int getAttachmentType() {
		return 2;
	}

	public static final Parcelable.Creator<AudioAttachmentEventData> CREATOR = new Parcelable.Creator<AudioAttachmentEventData>() {
		@Override
		public AudioAttachmentEventData createFromParcel(Parcel source) {
			return new AudioAttachmentEventData(source);
		}

		@Override
		public AudioAttachmentEventData[] newArray(int size) {
			return new AudioAttachmentEventData[size];
		}
	};

	public AudioAttachmentEventData() {
	}
	
	/**
	 * Creates an audio record event and stores the duration of the file.
	 * @param sipUri		remote contact information
	 * @param eventID		identifier of the event
	 * @param filePath		absolute path to the attachment
	 */
	public AudioAttachmentEventData(SipFormattedUri sipUri, long eventID, int eventSubType, String filePath) {
		super(sipUri, eventID, eventSubType, filePath);
		// Assigned after the superclass constructor, so this value replaces any subtype set there.
		this.subType = 4;
		int duration = calculateDuration(filePath);

		// Computed only once, at creation; the value is 0 when the file is missing or unreadable.
		this.extraData.put("data4", Integer.toString(duration));
	}

	@Override
	public Uri getContentUri() {
		return EventsContract.Audio.audioUri;
	}

	public static AudioAttachmentEventData create(SipFormattedUri sipUri, String filePath) {
		AudioAttachmentEventData data = new AudioAttachmentEventData(
			sipUri, StringBuilders.now(), 0, filePath);
		// Keeps six characters, indices 2 to 7, of a random UUID string; for example "a1b2c3d4-…"
		// gives "b2c3d4".
		data.confId = UUID.randomUUID().toString().substring(2, 8);
		return data;
	}

	public AudioAttachmentEventData(Cursor cursor) {
		super(cursor);
	}

	public AudioAttachmentEventData(EventData flat) {
		super(flat);
	}

	public AudioAttachmentEventData(Parcel source) {
		super(source);
	}

	@Override
	public EventData createEmpty() {
		return new AudioAttachmentEventData();
	}

	@Override
	public String getMimeType() {
		return "audio/wav";
	}

	@Override
	public String getFileExtension() {
		return ".wav";
	}

	@Override
	public String getSubtitle() {
		return super.getSubtitle();
	}

	@Override
	public String toJson2() {
		AttachmentMetadata attachmentMetadata = new AttachmentMetadata();

		int duration = 0;
		final String dataDuration = getData("data4");

		// A stored duration is preferred; an absent, empty or zero value falls back to reading the
		// file again, which can still yield 0.
		if (!TextUtils.isEmpty(dataDuration))
			duration = Integer.parseInt(dataDuration);
		if (duration > 0)
			attachmentMetadata.duration = duration;
		else
			attachmentMetadata.duration = calculateDuration(getFilePath());
		// Only the replied-to event's confId is carried into the metadata.
		if (replayEvent != null) {
			MetadataReplay metadataReplay = new MetadataReplay();

			metadataReplay.confId = replayEvent.confId;
			attachmentMetadata.replyTo = metadataReplay;
		}
		Gson gson = new Gson();
		return gson.toJson(attachmentMetadata);
	}
	
	/**
	 * Calculates the duration of an audio file, 0 if it cannot be read.
	 */
	public final int calculateDuration(String uri) {
		int duration = 0;
		// A missing file skips the retriever entirely and returns 0.
		if (StringBuilders.fileExists(uri)) {
			try {
				MediaMetadataRetriever metaRetriever;
				metaRetriever = new MediaMetadataRetriever();
				String durationStr;
				try {
					metaRetriever.setDataSource(uri);
					durationStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				} finally {
					// Released in finally so the retriever is freed even when setDataSource
					// throws.
					metaRetriever.release();
				}
				// extractMetadata may return null; the text is the length in milliseconds.
				if (!TextUtils.isEmpty(durationStr))
					duration = Integer.parseInt(durationStr);
			} catch (IllegalArgumentException | java.io.IOException iae) {
				Log.e("AudioAttachmentEventD", "Cannot calculate duration for:" + uri, iae);
			}
		}

		return duration;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Adds no fields of its own, so the parcel constructor reads back exactly the superclass
		// layout.
		super.writeToParcel(dest, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
