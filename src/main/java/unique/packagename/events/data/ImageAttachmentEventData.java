package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.sip.SipFormattedUri;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import app.util.StringBuilders;

import unique.packagename.events.EventsContract;
import unique.packagename.util.StorageUtils;

/**
 * Image attachment event (subtype 2) and base of the audio, video and file attachments.
 * data1 holds the server attachment id, data2 the local name of a file not yet uploaded, data3 the
 * extension and data5 the caption. A local file sits in attachments/ as name + extension with its
 * thumbnail beside it as thumb_ + name; after the upload both are renamed to the attachment id.
 */
public class ImageAttachmentEventData extends EventData {

	/** flags bit set while the user has asked for the full file. */
	public static final int FLAG_DOWNLOAD = 2;

	public static final Parcelable.Creator<ImageAttachmentEventData> CREATOR = new Parcelable.Creator<ImageAttachmentEventData>() {
		@Override
		public ImageAttachmentEventData createFromParcel(Parcel source) {
			return new ImageAttachmentEventData(source);
		}

		@Override
		public ImageAttachmentEventData[] newArray(int size) {
			return new ImageAttachmentEventData[size];
		}
	};

	public ImageAttachmentEventData() {
	}

	public ImageAttachmentEventData(Cursor cursor) {
		super(cursor);
	}

	public ImageAttachmentEventData(EventData eventData) {
		super(eventData);
	}

	public ImageAttachmentEventData(Parcel source) {
		super(source);
	}

	/**
	 * The file at filePath (a "file://" prefix is dropped) becomes the local file: its name without
	 * the extension goes to data2 and the extension to data3.
	 */
	public ImageAttachmentEventData(SipFormattedUri uri, long timestamp, int direction, String filePath) {
		super(uri, timestamp, direction);
		setDisplayName(uri.displayName);
		subType = 2;
		type = 3;
		if (!TextUtils.isEmpty(filePath)) {
			String name = new File(filePath.replaceFirst("^file://", "")).getName();
			int dot = name.lastIndexOf('.');
			extraData.put("data2", dot > 0 ? name.substring(0, dot) : name);
			if (dot > 0) {
				extraData.put("data3", name.substring(dot));
			}
		}
	}

	public static ImageAttachmentEventData create(SipFormattedUri uri, String filePath) {
		ImageAttachmentEventData data = new ImageAttachmentEventData(uri, StringBuilders.now(), 0, filePath);
		data.confId = UUID.randomUUID().toString().substring(2, 8);
		return data;
	}

	@Override
	public Uri getContentUri() {
		return EventsContract.Image.imageUri;
	}

	@Override
	public EventData createEmpty() {
		return new ImageAttachmentEventData();
	}

	/** The type code sent in the body tag. */
	public int getAttachmentType() {
		return getAttachmentSubType();
	}

	/** Tag code of the attachment kind: 0 image. */
	public int getAttachmentSubType() {
		return 0;
	}

	public String getAttachmentId() {
		return getData("data1");
	}

	public String getFileExtension() {
		String extension = getData("data3");
		return TextUtils.isEmpty(extension) ? ".jpg" : extension;
	}

	public String getMimeType() {
		return "image/jpeg";
	}

	public String getFileName() {
		return new File(getFilePath()).getName();
	}

	public void setLocalName(String name) {
		extraData.put("data2", name);
	}

	/** The local file, before the upload. */
	public String getLocalPath() {
		return StorageUtils.getHiddenFilePath("attachments/") + getData("data2") + getFileExtension();
	}

	public String getLocalThumbPath() {
		return StorageUtils.getHiddenFilePath("attachments/") + "thumb_" + getData("data2") + getThumbExtension();
	}

	/** The file of the uploaded or downloaded attachment; flags bit 1: published to the public folder. */
	public String getAttachmentUri() {
		return StorageUtils.resolvePath("attachments/", hasFlag(1) ? StorageUtils.StorageType.PUBLIC : StorageUtils.StorageType.HIDDEN)
			+ getAttachmentId() + getFileExtension();
	}

	public String getFilePath() {
		return getAttachmentUri();
	}

	public String getThumbnailPath() {
		return StorageUtils.getHiddenFilePath("attachments/") + "thumb_" + getAttachmentId() + getThumbExtension();
	}

	/** Image thumbnails keep the image's extension; video thumbnails are jpg. */
	private String getThumbExtension() {
		return getAttachmentSubType() == 1 ? ".jpg" : getFileExtension();
	}

	/**
	 * Thumbnail for the image loader: the local one until the upload gives an id; "" while the file
	 * is not on disk.
	 */
	public String getThumbnailUri() {
		String path = TextUtils.isEmpty(getAttachmentId()) ? getLocalThumbPath() : getThumbnailPath();
		return new File(path).exists() ? "file://" + path : "";
	}

	public boolean isDownloaded() {
		return new File(getFilePath()).exists();
	}

	/** Server address of the attachment, "" before the upload. */
	public String getRemoteUrl() {
		if (TextUtils.isEmpty(getAttachmentId())) {
			return "";
		}
		return unique.packagename.VippieApplication.getAppState().buildUrl("/attachment/" + getAttachmentId());
	}

	@Deprecated
	public String getLegacyName() {
		return getAttachmentId() + getFileExtension();
	}

	@Deprecated
	public String getLegacyPath() {
		return StorageUtils.getPublicRoot() + "attachments/" + getLegacyName();
	}

	/** True while the user has asked for the full file (auto-download aside). */
	public boolean isDownloading() {
		return hasFlag(FLAG_DOWNLOAD);
	}

	public void setDownloading(boolean downloading) {
		flags = downloading ? flags | FLAG_DOWNLOAD : flags & ~FLAG_DOWNLOAD;
	}

	/**
	 * "~[ATT RID:'id' type:'0' ext:'.jpg' caption:'text']", the tag the attachment parsers read.
	 */
	@Override
	public String getBody() {
		String caption = getData("data5");
		return String.format(Locale.US, "~[ATT RID:'%s' type:'%d' ext:'%s'%s]", getAttachmentId(),
			getAttachmentType(), getFileExtension(), TextUtils.isEmpty(caption) ? "" : " caption:'" + caption + "'");
	}

	/** Metadata sent after the tag; attachments put it in place of the reply JSON. */
	@Override
	public String toReplayJson() {
		return toJson2();
	}

	public String toJson2() {
		return super.toReplayJson();
	}
}
