/*
 * Captures a picked media URI as a local attachment. The constructor detects the MIME type, copies
 * the source into the hidden attachments folder under a time-key name and derives a sibling
 * thumbnail path. The model is Parcelable, carrying the media type, the three URIs and an optional
 * caption.
 */
package unique.packagename.features.attachment;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

import unique.packagename.events.data.EventData;
import unique.packagename.util.StorageUtils;

/**
 * Encapsulates details about a multimedia attachment.
 */
public class MultiAttachmentModel implements Parcelable {

  public static final Parcelable.Creator<MultiAttachmentModel> CREATOR =
      new Parcelable.Creator<MultiAttachmentModel>() {
    @Override
    public MultiAttachmentModel createFromParcel(Parcel in) {
      return new MultiAttachmentModel(in);
    }

    @Override
    public MultiAttachmentModel[] newArray(int size) {
      return new MultiAttachmentModel[size];
    }
  };

  public Uri sourceUri;
  public Uri fileUri;
  public Uri thumbUri;
  public int mediaType;
  public String caption;

  public MultiAttachmentModel(Context context, Uri uri) {
    sourceUri = uri;

    String mimeType;
    // Content URIs ask the ContentResolver for their MIME type; any other scheme is looked up from
    // the lowercased file extension.
    if (sourceUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
      ContentResolver contentResolver = context.getContentResolver();
      mimeType = contentResolver.getType(sourceUri);
    }
    else {
      String extension = MimeTypeMap.getFileExtensionFromUrl(sourceUri.toString());
      MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
      mimeType = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase());
    }

    String extension;
    // Video maps to mediaType 3 with .mp4 and image to 2 with .jpg. An undetectable MIME type is
    // treated as an image, while any other known type keeps mediaType 0 and gets no extension.
    if (mimeType != null) {
      if (mimeType.startsWith("video/")) {
        mediaType = 3;
        extension = ".mp4";
      }
      else if (mimeType.startsWith("image/")) {
        mediaType = 2;
        extension = ".jpg";
      }
      else {
        extension = null;
      }
    }
    else {
      mediaType = 2;
      extension = ".jpg";
    }

    File file = new File(new File(StorageUtils.getHiddenFilePath("attachments/"),
        EventData.currentTimeKey() + (extension != null ? extension : "")).getPath());

    // A failed copy is only logged; fileUri and thumbUri still point at the intended path.
    try {
      StorageUtils.copyUriToFile(context, sourceUri, file);
    }
    catch (IOException e) {
      Log.e("MultiAttachmentModel", "", e);
    }
    fileUri = Uri.parse(file.getPath());

    // The thumbnail path inserts thumb_ after the last slash, and for videos the extension becomes
    // jpg, so attachments/123.mp4 gives attachments/thumb_123.jpg.
    StringBuilder fileThumbPath = new StringBuilder(fileUri.getPath());
    fileThumbPath.replace(
        fileUri.getPath().lastIndexOf("/"),
        fileUri.getPath().lastIndexOf("/") + 1,
        "/thumb_");

    if (mediaType == 3) {
      fileThumbPath.replace(
          fileThumbPath.lastIndexOf(".") + 1,
          fileThumbPath.length(),
          "jpg");
    }
    thumbUri = Uri.parse(fileThumbPath.toString());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Fields are written in the same order the Parcel constructor reads them, so both must change
    // together.
    dest.writeInt(mediaType);
    dest.writeParcelable(sourceUri, flags);
    dest.writeParcelable(fileUri, flags);
    dest.writeParcelable(thumbUri, flags);
    dest.writeString(caption);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public MultiAttachmentModel(Parcel parcel) {
    mediaType = parcel.readInt();
    sourceUri = parcel.readParcelable(Uri.class.getClassLoader());
    fileUri = parcel.readParcelable(Uri.class.getClassLoader());
    thumbUri = parcel.readParcelable(Uri.class.getClassLoader());
    caption = parcel.readString();
  }
}
