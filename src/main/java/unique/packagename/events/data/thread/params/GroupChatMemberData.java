/*
 * Holds one group chat participant as a row of the thread-params table. The persisted fields
 * (address, display name, status timestamp, status ordinal and enabled flag) live as strings in
 * the inherited data map under the th_pa_data keys. contact, mediaType, type, label and status
 * exist only in memory and travel through a Parcel but never reach the database. A member is built
 * from a cursor row, from a channel and name, or from JSON, and save then writes it through the
 * content resolver. loadContact resolves a contact lazily, and once set its name overrides the
 * stored display name.
 */
package unique.packagename.events.data.thread.params;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.threads.ThreadParamsContract;

import org.json.JSONObject;

/**
 * Represents a participant in a Group (Chat)
 * Stores data such as number/identifier, display name, status and enabled flag
 */
public class GroupChatMemberData extends ThreadParamData {
    public Contact contact;
    /**
     * updateFromJsonWithType reassigns this, and the Parcel constructor can restore it as null
     * when null was written.
     */
    public MediaType mediaType = MediaType.NONE; // the conference status lists only members in a call
    public String label;
    /**
     * These keys double as column names, because toContentValues copies every map entry into a
     * column; they match the data columns the base cursor constructor reads in order.
     */
    public static final String DATA_KEY_NUMBER = "th_pa_data1";
    public static final String DATA_KEY_DISPLAY_NAME = "th_pa_data2";
    public static final String DATA_KEY_STATUS_UPDATE_TIMESTAMP = "th_pa_data3";
    public static final String DATA_KEY_GROUPCHAT_STATUS = "th_pa_data4";
    public static final String DATA_KEY_ENABLED = "th_pa_data5";

    /** Membership status of the member */
    public enum Status {
        JOINED("j"),
        WAITING("w"),
        LEFT("l"),
        DELETED("d");

        public String status;
        Status(String s) {
            status = s;
        }

        /**
         * Matches the letter code case-insensitively, so "J" gives JOINED; null or an unknown code
         * returns null.
         */
        public static Status fromString(String s) {
            if(s != null) {
                for(Status status : values()) {
                    if(s.equalsIgnoreCase(status.status)) {
                        return status;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Numeric status taken from the JSON "status" key and carried through a Parcel; it is separate
     * from the Status stored in data and is not saved.
     */
    public int status = 0;

    /**
     * Media type of this member
     */
    public enum MediaType {
        AUDIO, VIDEO, NONE
    }

    /**
     * Participant types
     */
    public enum Type {
        MEMBER, GUEST
    }

    public Type type;

    /**
     * Default constructor for creation
     */
    public GroupChatMemberData() {
    }

    /**
     * Constructor that accepts a cursor
     * 
     * @param cursor
     * @param offset
     */
    public GroupChatMemberData(Cursor cursor, int offset) {
        super(cursor, offset);
    }

    /**
     * Creates a member in the waiting status
     * 
     * @param channel
     * @param displayName
     */
    public GroupChatMemberData(String channel, String displayName, String statusUpdateTimestamp) {
        // mimeType 1 marks member rows; the lookup query in save filters on it.
        data.put(DATA_KEY_NUMBER, channel);
        data.put(DATA_KEY_DISPLAY_NAME, displayName);
        data.put(DATA_KEY_STATUS_UPDATE_TIMESTAMP, statusUpdateTimestamp);
        setStatus(Status.WAITING);
        this.mimeType = 1;
    }

    /**
     * Participant creation from JSON data
     * 
     * @param json
     * @param type
     */
    public GroupChatMemberData(JSONObject json, Type type) {
        // updateFromJson never touches type, so it must be set here.
        this.setType(type);
        this.updateFromJson(json);
    }

    public GroupChatMemberData(Parcel in) {
        // Reads in exactly the order writeToParcel writes; -1 stands for a null enum, otherwise
        // the int is an ordinal.
        super(in);
        this.contact = in.readParcelable(Contact.class.getClassLoader());
        int tmpMediaType = in.readInt();
        this.mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : Type.values()[tmpType];
        this.label = in.readString();
        this.status = in.readInt();
    }

    public void save(Context context, long groupChatId, boolean delete) {
        // Rows with a known id are deleted or updated directly by id. An unsaved member is matched
        // to an existing row by thread, mime type and address; a match is deleted, or its id is
        // adopted and the row updated only when its content differs. When nothing matches, a new
        // row is inserted.
        if (groupChatId < 0) {
            throw new IllegalArgumentException("threadId should be >=0");
        }

        // Set before the query and toContentValues so both use the group's id.
        threadId = groupChatId;

        if (id >= 0) {
            if (delete) {
                //delete work
                context.getContentResolver().delete(
                        Uri.withAppendedPath(getContentUri(), Long.toString(id)), null, null);
            } else {
                //update work
                context.getContentResolver().update(
                        Uri.withAppendedPath(getContentUri(), Long.toString(id)),
                        toContentValues(), null, null);
            }
        } else {
            Cursor c = context.getContentResolver().query(
                    getContentUri(), ThreadParamsContract.threadParamsProjection,
                    "thread_id=? AND mime_type=? AND " + DATA_KEY_NUMBER + "=?",
                    new String[] {
                            String.valueOf(threadId), String.valueOf(mimeType), String.valueOf(getAddress())
                    }, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    // Offset 0 requires the projection to start with id, thread_id and mime_type,
                    // followed by the data columns in th_pa_data order.
                    GroupChatMemberData result = new GroupChatMemberData(c, 0);
                    //delete work
                    if (delete) {
                        context.getContentResolver().delete(
                                Uri.withAppendedPath(getContentUri(), Long.toString(result.id)),
                                null, null);
                    } else {
                        id = result.id;
                        //update work
                        if (!result.equals(this)) {
                            context.getContentResolver().update(
                                    Uri.withAppendedPath(getContentUri(), Long.toString(result.id)),
                                    toContentValues(), null, null);
                        }
                    }
                } else {
                    //insert work
                    Uri uri = context.getContentResolver().insert(getContentUri(), toContentValues());
                    // The provider's returned URI is expected to end with the numeric row id.
                    id = Long.parseLong(uri.getLastPathSegment());
                }

                c.close();
            }
        }
    }

    public GroupChatMemberData loadContact() {
        if (contact == null) {
            // Looked up once and then cached; returning this allows chained calls.
            contact = ((ContactsDao) StringUtil.provider).getContactByNameOrNumber(getAddress(), null, false);
        }
        return this;
    }

    public String getDisplayName() {
        return contact != null ? contact.name : data.get(DATA_KEY_DISPLAY_NAME);
    }

    public String getAddress() {
        return data.get(DATA_KEY_NUMBER);
    }

    /**
     * A missing status key reads as ordinal 0, JOINED; a stored "2" gives LEFT.
     */
    public Status getStatus() {
        int statusInt = 0;
        if (data.get(DATA_KEY_GROUPCHAT_STATUS) != null) {
            statusInt = Integer.parseInt(data.get(DATA_KEY_GROUPCHAT_STATUS));
        }

        return Status.values()[statusInt];
    }

    public void setEnabled(boolean enabled) {
        data.put(DATA_KEY_ENABLED, Boolean.toString(enabled));
    }

    public boolean isEnabled() {
        boolean enabled = false;
        // An absent key counts as disabled.
        if (data.get(DATA_KEY_ENABLED) != null) {
            enabled = Boolean.parseBoolean(data.get(DATA_KEY_ENABLED));
        }
        return enabled;
    }

    /**
     * Only the address is hashed
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Consistent with the inherited equals: equal data maps carry the same address, so equal
        // members hash alike.
        result = prime * result + ((getAddress() == null) ? 0 : getAddress().hashCode());
        return result;
    }

    public static final Creator<GroupChatMemberData> CREATOR = new Creator<GroupChatMemberData>() {
        @Override
        public GroupChatMemberData createFromParcel(Parcel in) {
            return new GroupChatMemberData(in);
        }

        @Override
        public GroupChatMemberData[] newArray(int size) {
            return new GroupChatMemberData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the order the Parcel constructor reads; changing one side requires changing
        // the other.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.contact, flags);
        dest.writeInt(this.mediaType == null ? -1 : this.mediaType.ordinal());
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.label);
        dest.writeInt(this.status);
    }

    /** Loads data from JSON */
    public void updateFromJson(JSONObject json) {
        // optString yields an empty string for a missing key, so absent fields are stored as empty
        // strings rather than left out.
        String number = json.optString("l");
        data.put(DATA_KEY_NUMBER, number);
        String displayName = json.optString("dn");
        data.put(DATA_KEY_DISPLAY_NAME, displayName);
        String updateTimestamp = json.optString("ts");
        data.put(DATA_KEY_STATUS_UPDATE_TIMESTAMP, updateTimestamp);

        String statusStr = json.optString("s");
        // A missing or empty "s" keeps any status already stored.
        if (!TextUtils.isEmpty(statusStr)) {
            setStatus(Status.fromString(statusStr));
        }

        // Here "a" is the enabled flag, and it is false when absent.
        setEnabled(json.optBoolean("a"));
        this.mimeType = 1;
    }

    public final void setType(Type type) {
        this.type = type;
    }

    /**
     * Completes a member first seen in the conference status: a member row, enabled, and joined
     * unless a status is already stored.
     */
    public void initDefaults() {
        this.mimeType = 1;
        if (data.get(DATA_KEY_GROUPCHAT_STATUS) == null) {
            setStatus(Status.JOINED);
        }
        setEnabled(true);
    }

    /** Loads data from JSON, reading other keys */
    public void updateFromJsonWithType(JSONObject json, Type type) {
        this.type = type;
        if (json.has("display_name")) {
            String displayName = json.optString("display_name");
            data.put(DATA_KEY_DISPLAY_NAME, displayName);
        }

        // Video is checked first, so a member with both video and audio flags set becomes VIDEO.
        if (json.optInt("v") == 1 || json.optInt("video") == 1) {
            mediaType = MediaType.VIDEO;
        } else if (json.optInt("a") == 1 || json.optInt("audio") == 1) {
            mediaType = MediaType.AUDIO;
        } else {
            mediaType = MediaType.NONE;
        }
        // optInt gives 0 when "status" is missing.
        status = json.optInt("status");
    }

    public void setStatus(Status status) {
        // Stored as a decimal string, so WAITING becomes "1".
        int position = status.ordinal();
        data.put(DATA_KEY_GROUPCHAT_STATUS, Integer.toString(position));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
