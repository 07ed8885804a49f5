/*
 * Holds one conversation thread row: id, number, type, name, archive and sync flags, and th_data1
 * to th_data6 strings kept in a map. Instances come from a cursor row (fourteen columns from an
 * offset), an event, a contact, server JSON or a parcel. saveThread updates the row by id when it
 * is known, otherwise looks the row up by number and type and updates it only when it differs, or
 * inserts it and keeps the new id. The same fields can also be turned into batch
 * ContentProviderOperations. Subclasses extend readExtraData and the parcel format.
 */
package unique.packagename.events.data.thread;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.threads.ThreadsContract;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

public class ThreadData implements Parcelable {

    public enum Operation {
        ONLY_INSERT,
        INSERT_OR_UPDATE
    }

    /**
     * -1 means the row has not been stored yet; saveThread and buildUpdateOperation depend on it.
     */
    public long id = -1;
    public String number;
    public int type;
    public String name;
    /**
     * Keys are database column names such as th_data1, because buildValues and toContentValues
     * copy each entry into a column of that name.
     */
    public Map<String, String> data = new HashMap<String, String>();
    /**
     * Only returned by getAllowedOperation; nothing in this class checks it.
     */
    public Operation allowedOperation = Operation.INSERT_OR_UPDATE;
    public boolean archived = false;
    public boolean sync = false;
    public boolean syncFinished = false;
    public String lastModifyDate = "";

    /**
     * When false, buildValues leaves th_sync_finished and th_last_modify_date out, so an update
     * keeps the stored values.
     */
    public boolean useSyncFields = true;

    public ThreadData() {
    }

    public ThreadData(Cursor cursor, int offset) {
        // Columns offset+0 to offset+7 hold the base fields; readExtraData reads offset+8 to
        // offset+13.
        id = cursor.getLong(offset + 0);
        number = cursor.getString(offset + 1);
        type = cursor.getInt(offset + 2);
        name = cursor.getString(offset + 3);
        archived = cursor.getInt(offset + 4) == 1;
        sync = cursor.getInt(offset + 5) == 1;
        // Any positive value counts as finished, while archive and sync require exactly 1.
        syncFinished = cursor.getInt(offset + 6) > 0;
        lastModifyDate = cursor.getString(offset + 7);
        readExtraData(cursor, offset);
    }

    public ThreadData(EventData event, String name) {
        this.number = event.number;
        this.type = event.getType();
        this.name = name;
    }

    public ThreadData(EventData event, String name, String data1, String data2) {
        this.number = event.number;
        this.type = event.getType();
        this.name = name;
        if (data1 != null) {
            this.data.put("th_data1", data1);
        }
        if (data2 != null) {
            this.data.put("th_data2", data2);
        }
    }

    public ThreadData(EventData event, String name, String data1, String data2, JSONObject obj) {
        this.number = event.number;
        this.type = event.getType();
        this.name = name;
        if (data1 != null) {
            this.data.put("th_data1", data1);
        }
        if (data2 != null) {
            this.data.put("th_data2", data2);
        }
        syncFinished = false;
        lastModifyDate = obj.optString("sdt");
        if (TextUtils.isEmpty(lastModifyDate)) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(Long.parseLong(String.valueOf(event.timestamp)));
            lastModifyDate = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss").format(cal.getTime());
        }
    }

    public static ThreadData fromContact(EventData event, Contact contact) {
        // The contact's sort key becomes th_data1.
        ThreadData threadData = new ThreadData(event, contact.name, contact.sortKey, null);
        threadData.syncFinished = false;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(String.valueOf(event.timestamp)));
        threadData.lastModifyDate = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss").format(cal.getTime());
        // Cleared so that saving this thread never overwrites the stored sync state.
        threadData.useSyncFields = false;
        return threadData;
    }

    public ThreadData(String name, String number, int type) {
        this.number = number;
        this.type = type;
        this.name = name;
    }

    public Operation getAllowedOperation() {
        return allowedOperation;
    }

    public void saveThread(Context context, String newNumber, int newType, boolean rollBackOperation) {
        // With a known id the row is deleted on rollback or rewritten with toContentValues, which
        // uses this object's own number and type, not the arguments.
        if (this.id >= 0) {
            if (rollBackOperation) {
                context.getContentResolver().delete(Uri.withAppendedPath(ThreadsContract.threadsUri, Long.toString(this.id)), null, null);
            } else {
                context.getContentResolver().update(Uri.withAppendedPath(ThreadsContract.threadsUri, Long.toString(this.id)), toContentValues(), null, null);
            }
        } else {
            // Without an id the row is looked up by the given number and type; a null cursor means
            // nothing happens.
            Cursor c = context.getContentResolver().query(ThreadsContract.threadsUri, ThreadsContract.threadsProjection, "th_number=? AND th_type=?", new String[]{ newNumber, Integer.toString(newType) }, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    ThreadData threadData = new ThreadData(c, 0);
                    if (rollBackOperation) {
                        context.getContentResolver().delete(Uri.withAppendedPath(ThreadsContract.threadsUri, Long.toString(threadData.id)), null, null);
                    } else {
                        // The found id is adopted even when no update follows.
                        this.id = threadData.id;
                        // equals ignores id and the sync fields, so a difference in sync state
                        // alone writes nothing.
                        if (!threadData.equals(this)) {
                            context.getContentResolver().update(Uri.withAppendedPath(ThreadsContract.threadsUri, Long.toString(threadData.id)), buildValues(newNumber, newType), null, null);
                        }
                    }
                } else {
                    // The provider's returned URI ends with the new row id, which becomes this.id.
                    Uri uri = context.getContentResolver().insert(ThreadsContract.threadsUri, buildValues(newNumber, newType));
                    this.id = Long.parseLong(uri.getLastPathSegment());
                }
                c.close();
            }
        }
    }

    /**
     * Unlike toContentValues, the number and type come from the arguments and the sync fields
     * depend on useSyncFields.
     */
    public final ContentValues buildValues(String newNumber, int newType) {
        ContentValues values = new ContentValues();
        values.put("th_number", newNumber);
        values.put("th_type", newType);
        values.put("th_name", name);
        values.put("th_archive", archived);
        values.put("th_sync", sync);

        for (Map.Entry<String, String> entry : data.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        if (useSyncFields) {
            values.put("th_sync_finished", syncFinished);
            values.put("th_last_modify_date", lastModifyDate);
        }
        return values;
    }

    public void save(Context context, boolean rollBackOperation) {
        saveThread(context, number, type, rollBackOperation);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("th_number", number);
        values.put("th_type", type);
        values.put("th_name", name);
        values.put("th_archive", archived);
        values.put("th_sync", sync);
        // Every data entry goes into the column named by its key, after the fixed columns.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }

        // Sync fields are always written here, whatever useSyncFields says.
        values.put("th_sync_finished", syncFinished);
        values.put("th_last_modify_date", lastModifyDate);

        return values;
    }

    public ContentProviderOperation buildInsertOperation() {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ThreadsContract.threadsUri);
        builder = builder.withValues(toContentValues());
        return builder.build();
    }

    public ContentProviderOperation buildUpdateOperation() {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ThreadsContract.threadsUri, Long.toString(this.id)));
        builder = builder.withValues(toContentValues());
        return builder.build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means a GroupChatThreadData never equals a plain ThreadData; id, sync
        // fields and members are not compared, and hashCode uses the same fields.
        if (o == null || getClass() != o.getClass()) return false;

        ThreadData that = (ThreadData) o;

        if (type != that.type) return false;
        if (archived != that.archived) return false;
        if (number != null ? !number.equals(that.number) : that.number != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return !(data != null ? !data.equals(that.data) : that.data != null);

    }

    @Override
    public int hashCode() {
        int result = number != null ? number.hashCode() : 0;
        result = 31 * result + type;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (archived ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ThreadData{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", data=" + data +
                ", allowedOperation=" + allowedOperation +
                ", isArchived=" + archived +
                ", isSync=" + sync +
                ", isSyncFinished=" + syncFinished +
                ", lastModifyDate=" + lastModifyDate +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readExtraData(Cursor cursor, int offset) {
        // putData skips null and empty values, so empty columns leave no key and getters see null.
        putData("th_data1", cursor.getString(offset + 8));
        putData("th_data2", cursor.getString(offset + 9));
        putData("th_data3", cursor.getString(offset + 10));
        putData("th_data4", cursor.getString(offset + 11));
        putData("th_data5", cursor.getString(offset + 12));
        putData("th_data6", cursor.getString(offset + 13));
    }

    public final ThreadData putData(String key, String value) {
        // Null or empty values are ignored, keeping any earlier entry for that key.
        if (!TextUtils.isEmpty(value)) {
            data.put(key, value);
        }
        return this;
    }

    public ThreadData(JSONObject obj) {
        // thl gives type 3 and thg type 4; if both are present thg wins because it is checked
        // second, and with neither number stays null and type 0.
        if (obj.has("thl")) {
            this.number = obj.optString("thl");
            type = 3;
        }

        if (obj.has("thg")) {
            this.number = obj.optString("thg");
            type = 4;
        }
        this.archived = obj.optInt("fa") == 1;
    }

    public static final Parcelable.Creator<ThreadData> CREATOR = new Parcelable.Creator<ThreadData>() {
        public ThreadData createFromParcel(Parcel in) {
            return new ThreadData(in);
        }

        public ThreadData[] newArray(int size) {
            return new ThreadData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the parcel constructor; sync, useSyncFields and allowedOperation
        // are not written and return as defaults.
        dest.writeLong(id);
        dest.writeString(number);
        dest.writeInt(type);
        dest.writeInt(archived ? 1 : 0);
        dest.writeString(name);
        int dataSize = data.size();
        dest.writeInt(dataSize);

        for (Map.Entry<String, String> entry : data.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }

        dest.writeInt(syncFinished ? 1 : 0);
        dest.writeString(lastModifyDate);
    }

    public ThreadData(Parcel source) {
        this.id = source.readLong();
        this.number = source.readString();
        this.type = source.readInt();
        this.archived = source.readInt() == 1;
        this.name = source.readString();
        // Reads as many key/value pairs as the count written by writeToParcel.
        int dataSize = source.readInt();

        for (int i = 0; i < dataSize; i++) {
            String key = source.readString();
            String value = source.readString();

            data.put(key, value);
        }

        this.syncFinished = source.readInt() == 1;
        this.lastModifyDate = source.readString();
    }
}
