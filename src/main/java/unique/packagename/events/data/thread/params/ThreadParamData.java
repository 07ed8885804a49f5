/*
 * Generic row of the thread-params table: an id, the owning thread, a mime type and a map of
 * string values keyed by column name. The same fields are copied into ContentValues, read from a
 * Cursor at an offset, and written to and read from a Parcel. equals and hashCode ignore id, so an
 * unsaved instance compares equal to its stored row.
 */
package unique.packagename.events.data.thread.params;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.threads.ThreadParamsContract;

public class ThreadParamData implements Parcelable {
    /**
     * -1 means not yet stored; GroupChatMemberData.save tests id >= 0.
     */
    public long id = -1;
    public long threadId = -1;
    public Map<String, String> data = new HashMap<String, String>();
    public long mimeType = 0;

    public ThreadParamData() {
    }

    public static Uri getContentUri() {
        return ThreadParamsContract.threadParamsUri;
    }

    /**
     * Skips null and empty values, so an empty cell leaves no key at all; returns this for
     * chaining.
     */
    public final ThreadParamData putIfNotEmpty(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            data.put(key, value);
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ThreadParamData that = (ThreadParamData) o;

        if (threadId != that.threadId) return false;
        if (mimeType != that.mimeType) return false;
        return data != null ? data.equals(that.data) : that.data == null;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by xor-ing its high and low halves.
        int result = (int) (threadId ^ (threadId >>> 32));
        result = 31 * result + (int) (mimeType ^ (mimeType >>> 32));
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ThreadParamData{" +
                "id=" + id +
                ", threadId=" + threadId +
                ", mimeType=" + mimeType +
                ", data=" + data +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.threadId);
        dest.writeLong(this.mimeType);
        // The count is written first so the reader knows how many pairs follow; entry order is
        // irrelevant because the reader rebuilds a map.
        dest.writeInt(this.data.size());
        for (Map.Entry<String, String> entry : this.data.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("thread_id", threadId);
        cv.put("mime_type", mimeType);

        // Every map key becomes a column, so the map must hold only real column names.
        Set<Map.Entry<String, String>> es = data.entrySet();
        for(Map.Entry<String, String> e : es)
            cv.put(e.getKey(), e.getValue());

        return cv;
    }

    public ThreadParamData(Cursor c, int offset) {
        // Expects id, thread_id and mime_type and then six data columns, starting at offset.
        int colInd = offset;
        id = c.getLong(colInd++);
        threadId = c.getLong(colInd++);
        mimeType = c.getInt(colInd++);

        putIfNotEmpty("th_pa_data1", c.getString(colInd++));
        putIfNotEmpty("th_pa_data2", c.getString(colInd++));
        putIfNotEmpty("th_pa_data3", c.getString(colInd++));
        putIfNotEmpty("th_pa_data4", c.getString(colInd++));
        putIfNotEmpty("th_pa_data5", c.getString(colInd++));
        putIfNotEmpty("th_pa_data6", c.getString(colInd++));
    }

    public ThreadParamData(Parcel in) {
        // Reads in the same order writeToParcel writes.
        this.id = in.readLong();
        this.threadId = in.readLong();
        this.mimeType = in.readLong();

        int size = in.readInt();
        this.data = new HashMap<String, String>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            this.data.put(key, value);
        }
    }

    public static final Creator<ThreadParamData> CREATOR = new Creator<ThreadParamData>() {
        public ThreadParamData createFromParcel(Parcel source) {
            return new ThreadParamData(source);
        }

        public ThreadParamData[] newArray(int size) {
            return new ThreadParamData[size];
        }
    };
}
