package app.ui.features.gallery;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image or video of the device's media store: its content uri, the folder (bucket) it is in and
 * when it was added.
 */
public class MediaItem implements Parcelable {

    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel source) {
            return new MediaItem(source);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    public final Uri uri;
    public final String bucketName;
    public final long dateAdded;

    public MediaItem(Uri uri, String bucketName, long dateAdded) {
        this.uri = uri;
        this.bucketName = bucketName;
        this.dateAdded = dateAdded;
    }

    public MediaItem(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        bucketName = in.readString();
        dateAdded = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(bucketName);
        dest.writeLong(dateAdded);
    }

    /** Items are the same when their uris are (a restored selection matches the restored list). */
    @Override
    public boolean equals(Object o) {
        return o instanceof MediaItem && uri.equals(((MediaItem) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
