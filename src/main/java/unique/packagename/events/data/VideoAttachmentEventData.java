/*
 * Video variant of the image attachment event. It reuses the parent's file naming and local and
 * remote paths, but fixes the extension to .mp4, the MIME type to video/mp4 and the attachment
 * kind to 1, which also makes the parent choose a .jpg thumbnail. The file-path constructor reads
 * the clip's duration from the local file with MediaMetadataRetriever and stores it in data4, and
 * create adds a new confId. toJson2 builds the metadata sent after the body tag from that duration
 * and the replied-to event's confId, serialised with Gson.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;

import java.util.UUID;

import app.events.json.AttachmentMetadata;
import app.util.StringBuilders;

import unique.packagename.events.EventsContract;
import unique.packagename.events.json.MetadataReplay;

/**
 * Video attachment event (subtype 3, tag type 1): an mp4 with a jpg thumbnail; data4 holds the
 * duration in milliseconds and data5 the caption.
 */
public class VideoAttachmentEventData extends ImageAttachmentEventData {

	public static final Parcelable.Creator<VideoAttachmentEventData> CREATOR = new Parcelable.Creator<VideoAttachmentEventData>() {
		@Override
		public VideoAttachmentEventData createFromParcel(Parcel source) {
			return new VideoAttachmentEventData(source);
		}

		@Override
		public VideoAttachmentEventData[] newArray(int size) {
			return new VideoAttachmentEventData[size];
		}
	};

	public VideoAttachmentEventData() {
	}

	public VideoAttachmentEventData(Cursor cursor) {
		super(cursor);
	}

	public VideoAttachmentEventData(EventData eventData) {
		super(eventData);
	}

	public VideoAttachmentEventData(Parcel source) {
		super(source);
	}

	public VideoAttachmentEventData(SipFormattedUri uri, long timestamp, int direction, String filePath) {
		// The parent has already set data2 from the file name and type 3; here subType 2 is
		// replaced by 3.
		super(uri, timestamp, direction, filePath);
		subType = 3;
		// An unreadable file leaves the duration out.
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			String duration;
			try {
				// getLocalPath joins data2 with this class's .mp4 extension, so the file read is
				// the attachments/ name plus .mp4 whatever extension filePath had. For example,
				// /x/clip.mov reads attachments/clip.mp4.
				retriever.setDataSource(getLocalPath());
				duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			} finally {
				// The retriever is released in finally, so it is freed even when setDataSource
				// throws.
				retriever.release();
			}
			// extractMetadata returns the milliseconds as text, or null when the key is missing,
			// and that value is stored as is.
			putData("data4", duration);
		} catch (RuntimeException | java.io.IOException e) {
			Log.w("VideoAttachmentEventD", "Cannot read duration of " + filePath, e);
		}
	}

	public static VideoAttachmentEventData create(SipFormattedUri uri, String filePath) {
		VideoAttachmentEventData data = new VideoAttachmentEventData(uri, StringBuilders.now(), 0, filePath);
		// substring(2, 8) takes six characters from the first block of the random UUID text.
		data.confId = UUID.randomUUID().toString().substring(2, 8);
		return data;
	}

	@Override
	public Uri getContentUri() {
		return EventsContract.Video.videoUri;
	}

	@Override
	public EventData createEmpty() {
		return new VideoAttachmentEventData();
	}

	@Override
	public int getAttachmentSubType() {
		return 1;
	}

	/**
	 * Because the extension is fixed, a data3 extension taken from the source file name is ignored
	 * for video paths and for the body tag.
	 */
	@Override
	public String getFileExtension() {
		return ".mp4";
	}

	@Override
	public String getMimeType() {
		return "video/mp4";
	}

	public int getDuration() {
		return getIntData("data4");
	}

	public String getCaption() {
		return getData("data5");
	}

	@Override
	public String toJson2() {
		AttachmentMetadata metadata = new AttachmentMetadata();
		// A duration that is not positive is left out, so metadata.duration keeps its default.
		if (getDuration() > 0) {
			metadata.duration = getDuration();
		}
		// Only the confId of the replied-to event is sent, not its content.
		if (replayEvent != null) {
			MetadataReplay replay = new MetadataReplay();
			replay.confId = replayEvent.confId;
			metadata.replyTo = replay;
		}
		// Gson leaves null fields out by default, so replyTo appears only when this event replies
		// to another.
		return new Gson().toJson(metadata);
	}
}
