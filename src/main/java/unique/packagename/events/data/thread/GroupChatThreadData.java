/*
 * Holds one group chat thread: the inherited thread row plus a login-keyed map of members and
 * guests, filled from server JSON, cursor rows, a parcel or SIP info messages. updateFromJson maps
 * group JSON keys onto the th_data slots and reconciles the map, dropping logins found in neither
 * member list. saveThread writes the thread row through the base class first, then walks the
 * stored copy loaded by GroupChatThreadLoader so that only changed or unsaved members are written.
 * fetchInfo runs the group request, the status request or both in one HttpRequestTask and routes
 * results to a GroupChatCallback. The parcel form appends a member count and key/member pairs
 * after the base fields.
 */
package unique.packagename.events.data.thread;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.http.request.HttpRequestTask;
import app.groupchat.request.GetGroupRequest;
import app.groupchat.request.GroupConferenceStatusRequest;
import app.util3.AppConfig;
import app.contacts.StringUtil;
import l.a.g0.groupchat.FavoritesManager;
import l.a.g0.groupchat.GroupChatThreadLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.data.thread.params.ThreadParamData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.util.StorageUtils;

/**
 * Class for keeping all data and logic to deal with group chat here.
 */
public class GroupChatThreadData extends ThreadData {

    /**
     * Keyed by member login or guest id; it has no initializer, so it stays null until a
     * constructor, updateFromJson or readExtraData creates it, and the accessors below assume it
     * is non-null.
     */
    public ConcurrentHashMap<String, GroupChatMemberData> membersMap;


    // //////////////////////////////////////////////////////////////////////////////////
    // Constructors
    // //////////////////////////////////////////////////////////////////////////////////

    public GroupChatThreadData(Cursor cursor) {
        // The base constructor reads this row's thread columns and then calls the overridden
        // readExtraData, which rewinds the cursor and collects one member from every row, leaving
        // the cursor past the last row.
        super(cursor, 0);
    }

    // group thread
    public GroupChatThreadData(String number, String ownerLogin, String status, long differenceTime,
                               ConcurrentHashMap<String, GroupChatMemberData> members) {
        // The members map is taken as given and may be null; type 4 is the value
        // ThreadData(JSONObject) assigns when it sees a thg key.
        this.number = number;

        data.put("th_data1", ownerLogin);
        data.put("th_data2", status);
        data.put("th_data3", Long.toString(differenceTime));

        membersMap = members;
        type = 4;
    }

    public GroupChatThreadData(String number, JSONObject obj) throws JSONException {
        // number must be set before updateFromJson, because th_data6 copies it.
        this.number = number;
        type = 4;
        updateFromJson(obj);
    }

    public GroupChatThreadData(String number, JSONObject obj, EventData data)
            throws JSONException {
        this.number = number;
        updateFromJson(obj);
        type = 4;
        syncFinished = false;
        // A missing or empty sdt falls back to the event timestamp formatted as local date and
        // time.
        this.lastModifyDate = obj.optString("sdt");
        if (TextUtils.isEmpty(lastModifyDate)) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(Long.parseLong(String.valueOf(data.timestamp)));
            lastModifyDate = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss").format(cal.getTime());
        }
    }

    public static GroupChatThreadData create(String number) {

        return new GroupChatThreadData(number);
    }

    /**
     * Only number and an empty map are set; type stays 0 until updateFromJson sets it to 4.
     */
    public GroupChatThreadData(String number) {
        this.number = number;
        if (membersMap == null) {
            membersMap = new ConcurrentHashMap<String, GroupChatMemberData>();
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // Methods.
    // //////////////////////////////////////////////////////////////////////////////////

    public GroupChatThreadData updateFromJson(JSONObject obj) throws JSONException {
        // Key mapping: gs to name, go (owner login) to th_data1, ts to th_data2, at to th_data3,
        // ae to th_data4, vt decides th_data6.
        this.name = obj.optString("gs");
        data.put("th_data1", obj.optString("go"));
        data.put("th_data2", obj.optString("ts"));
        // at is parsed with AppConfig.localTimestampFormat into epoch millis; empty gives "0", and
        // a parse failure is only logged, leaving the previous th_data3 in place.
        String dateString = obj.optString("at");
        if (TextUtils.isEmpty(dateString)) {
            data.put("th_data3", "0");
        } else {
            try {
                long time = AppConfig.localTimestampFormat.parse(dateString).getTime();
                data.put("th_data3", Long.toString(time));
            } catch (ParseException e) {
                Log.e("GroupChatData", "cannot parse date", e);
            }
        }
        // Only ae equal to 1 stores "true"; a missing or other value stores "false".
        boolean autoEnabled = obj.optInt("ae") == 1;
        data.put("th_data4", Boolean.toString(autoEnabled));
        // optString falls back to "-1" when vt is missing, and -1 counts as no key.
        String vt = obj.optString("vt", "-1");
        // the thread key is the group number when "vt" is given, empty otherwise
        if (!(StringUtil.isEmptyString(vt) ? "-1" : vt).equals("-1")) {
            data.put("th_data6", number);
        } else {
            data.put("th_data6", "");
        }
        if (membersMap == null) {
            membersMap = new ConcurrentHashMap<String, GroupChatMemberData>();
        }
        // Snapshot of the current logins; each parseMembers pass removes every login it sees, so
        // what is left is dropped below. Example: map {a, b, c}, gm [a], gg [c] leaves b to
        // remove.
        Set<String> toRemove = new HashSet<String>(((AbstractMap<String, GroupChatMemberData>) membersMap).keySet());
        // Members are parsed before guests; a login present in both lists keeps the entry built by
        // the first pass and is only refreshed by the guest JSON, without its type changing.
        parseMembers(obj.optJSONArray("gm"), GroupChatMemberData.Type.MEMBER, toRemove);
        parseMembers(obj.optJSONArray("gg"), GroupChatMemberData.Type.GUEST, toRemove);
        for (String login : toRemove) {
            membersMap.remove(login);
        }
        type = 4;
        return this;
    }

    public void handleSipInfo(JSONObject obj) {
        try {
            // Only messages whose gid matches this group are applied; a missing gid or action
            // throws JSONException, which is logged and not rethrown.
            if (obj.getString("gid").equals(number)) {
                String action = obj.getString("action");
                switch (action) {
                    case "conference-status":
                        // updateMemberStatus updates a known member or adds a new one.
                        updateMemberStatus(obj);
                        break;
                    case "conference-speaking-info":
                        if (obj.optInt("speaking") == 1) {
                            obj.getString("display_name");
                            if (obj.has("login")) {
                                obj.getString("login");
                            } else {
                                obj.getString("guest");
                            }
                        }
                        break;
                    default:
                        Log.w("GroupChatThreadData", "Cannot recognize SipInfo action:" + obj.getString("action"));
                        break;
                }
            } else {
                Log.w("GroupChatThreadData", "Wrong group chat status:" + obj);
            }
        } catch (JSONException e) {
            Log.e("GroupChatThreadData", "", e);
        }
    }

    public Collection<GroupChatMemberData> getMembers() {
        // A live view of the map's values; ConcurrentHashMap iterators tolerate concurrent puts
        // and removes without throwing.
        return membersMap.values();
    }

    public GroupChatMemberData getMember(String login) {
        return membersMap.get(login);
    }

    public GroupChatMemberData removeMember(String login) {
        return membersMap.remove(login);
    }

    public String getOwnerLogin() {
        return data.get("th_data1");
    }

    public String getAvatarPath() {
        // The file is named after the group number inside the hidden avatars directory.
        return StorageUtils.getHiddenFilePath("avatars/") + number + ".jpg";
    }

    public long getTimeMillis() {
        // th_data3 holds a millisecond string; when absent this returns 0, and a non-numeric value
        // makes parseLong throw.
        return data.get("th_data3") != null ?
                Long.parseLong(data.get("th_data3")) : 0;
    }

    public GroupChatMemberData.Status getSelfStatus() {
        // Finds the own entry by the user name from the settings provider; returns null when the
        // user is not in the map.
        GroupChatMemberData self = membersMap.get(((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName());
        if (null != self) {
            return self.getStatus();
        }
        return null;
    }

    public void setSelfStatus(GroupChatMemberData.Status status) {
        GroupChatMemberData self = membersMap.get(((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName());
        if (null != self) {
            self.setStatus(status);
        }
    }

    public String getAvatarUrl() {
        String contactId = getThreadKey();
        // An empty or missing th_data6 (vt was -1 or absent) means there is no key to build a URL
        // from.
        if (TextUtils.isEmpty(contactId)) {
            return "";
        }

        return AvatarManager.getAvatarUrl(contactId);
    }


    public void setMuted(boolean isMuted) {
        String groupId = getThreadKey();
        // The thread key goes to FavoritesManager with the mute flag and may be empty when the
        // group has none.
        FavoritesManager.getInstance().setFavorite(groupId, isMuted);
    }

    public boolean hasThreadKey() {
        String groupKey = getThreadKey();

        return !TextUtils.isEmpty(groupKey);
    }

    public String getThreadKey() {
        return data.get("th_data6");
    }

    public boolean isAutoEnabled() {

        // A missing th_data4 reads as false.
        return data.get("th_data4") != null ? Boolean.parseBoolean(data.get("th_data4")) : false;
    }

    public void updateMember(JSONObject obj, GroupChatMemberData.Type memberType) {
        // Members are looked up by their l value; unknown logins are only logged and not added,
        // unlike updateMemberStatus.
        String login = obj.optString("l");
        GroupChatMemberData member = getMember(login);
        if (member != null) {
            member.updateFromJsonWithType(obj, memberType);
        } else {
            Log.w("GroupChatThreadData", "Cannot found member to conf status:" + obj.toString());
        }
    }

    public void updateCallMember(JSONObject obj) {
        String login = obj.optString("l");
        GroupChatMemberData member = getMember(login);

        if (member != null) {
            // The pid value is copied into the member's label; a missing pid stores an empty
            // string.
            member.label = obj.optString("pid");
        } else {
            Log.w("GroupChatThreadData", "Cannot found member for updateCallMember:" + obj.toString());
        }
    }

    @Override
    public void saveThread(Context context, String newNumber, int newType, boolean rollBackOperation) {
        // The base class writes the thread row first so that id is known before member rows
        // reference it.
        super.saveThread(context, newNumber, newType, rollBackOperation);
        ConcurrentHashMap<String, GroupChatMemberData> members = this.membersMap;
        if (members != null) {
            if (rollBackOperation) {
                // A rollback deletes every thread parameter row of this thread with mime_type 1.
                context.getContentResolver().delete(ThreadParamData.getContentUri(),
                        "thread_id=" + id + " AND " + "mime_type" + "=" + 1, null);
            } else {
                // Starts with all current members; each one also found in storage is removed,
                // leaving the ones never saved.
                Map<String, GroupChatMemberData> notStored = new HashMap<String, GroupChatMemberData>(members);
                // Example: stored {a, b}, current {a', c}. a' differs from a, takes a's id and is
                // saved; b exists only in storage and is saved with the flag true; c stays in
                // notStored and is saved below.
                for (GroupChatMemberData stored : GroupChatThreadLoader.getInstance().loadThread(context, number).membersMap.values()) {
                    GroupChatMemberData current = this.membersMap.get(stored.getAddress());
                    if (current != null) {
                        if (!stored.equals(current)) {
                            current.id = stored.id;
                            current.save(context, id, false);
                        }
                    } else {
                        stored.save(context, id, true);
                    }
                    notStored.remove(stored.getAddress());
                }
                for (GroupChatMemberData member : notStored.values()) {
                    member.save(context, id, false);
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void readExtraData(Cursor cursor, int offset) {
        super.readExtraData(cursor, offset);

        // Thread columns occupy offset+0 to offset+13, so member columns begin at offset+14.
        int memberOffset = offset + 13 + 1;
        if (cursor.getColumnCount() >= memberOffset && cursor.moveToFirst()) {
            if (membersMap == null) {
                membersMap = new ConcurrentHashMap<String, GroupChatMemberData>();
            }

            // Each row carries one member; rows whose member columns are empty give an empty data
            // map and are skipped.
            GroupChatMemberData data = new GroupChatMemberData(cursor, memberOffset);
            if (!data.data.isEmpty() && data.data.size() != 0) {
                membersMap.put(data.getAddress(), data);
            }

            while (cursor.moveToNext()) {
                GroupChatMemberData next = new GroupChatMemberData(cursor, memberOffset);
                if (next.data.size() != 0) {
                    membersMap.put(next.getAddress(), next);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "GroupChatThreadData{" +
                "mMembersMap=" + membersMap +
                '}';
    }

    public final void updateMemberStatus(JSONObject memberJSON) throws JSONException {
        GroupChatMemberData member;
        String memberId;
        GroupChatMemberData.Type type;

        // A login key marks a regular member, otherwise the guest key is read; if neither is
        // present getString throws.
        if (memberJSON.has("login")) {
            type = GroupChatMemberData.Type.MEMBER;
            memberId = memberJSON.getString("login");
        } else {
            type = GroupChatMemberData.Type.GUEST;
            memberId = memberJSON.getString("guest");
        }

        member = membersMap.get(memberId);
        if (member != null) {

            member.updateFromJsonWithType(memberJSON, type);
        } else {
            // The id is written to th_pa_data1 before the JSON update, then defaults are filled
            // and the member is stored under the same id.
            GroupChatMemberData newMember = new GroupChatMemberData();
            if (memberJSON.has("login")) {
                newMember.data.put("th_pa_data1", memberJSON.optString("login"));
            } else {
                newMember.data.put("th_pa_data1", memberJSON.optString("guest"));
            }
            newMember.updateFromJsonWithType(memberJSON, type);
            newMember.initDefaults();
            membersMap.put(memberId, newMember);
        }
    }

    public final void parseMembers(JSONArray membersJSON, GroupChatMemberData.Type type, Set<String> toRemove) throws JSONException {
        // A null array is skipped, so missing gm or gg removes all entries of that kind through
        // toRemove.
        if (membersJSON != null) {
            for (int i = 0; i < membersJSON.length(); i++) {
                JSONObject memberJSON = membersJSON.getJSONObject(i);
                // A missing l gives an empty-string key.
                String login = memberJSON.optString("l");
                if (membersMap.containsKey(login)) {
                    GroupChatMemberData memberData = membersMap.get(login);
                    // Existing entries are refreshed in place and keep their earlier type; new
                    // ones get the type of this list.
                    memberData.updateFromJson(memberJSON);
                } else {
                    membersMap.put(login, new GroupChatMemberData(memberJSON, type));
                }

                toRemove.remove(login);
            }
        }
    }

    public void fetchInfo(Context context, boolean getGroupChat,
                          boolean getGroupChatStatus, final GroupChatCallback callback) {
        // Both requests are built, but only the ones selected by the flags are executed.
        GetGroupRequest getGroupRequest = new GetGroupRequest(this);
        GroupConferenceStatusRequest statusRequest = new GroupConferenceStatusRequest(this);

        new HttpRequestTask(context) {

            @Override
            public void onResult(HttpActionResponse response) {
                // The request still runs when callback is null; the result is just dropped.
                if (callback == null) {
                    return;
                }

                if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
                    // With both requests the combined response holds the group result at index 0
                    // and the status result at index 1, matching the execute order.
                    if (getGroupChat && getGroupChatStatus) {
                        List<HttpActionResponse> responses = response.responses;
                        callback.onLoaded((GroupChatThreadData) responses.get(0).getData());
                        callback.onUpdated((GroupChatThreadData) responses.get(1).getData());
                    } else if (getGroupChat) {
                        callback.onLoaded((GroupChatThreadData) response.getData());
                    } else {
                        callback.onUpdated((GroupChatThreadData) response.getData());
                    }
                } else {
                    // Any non-OK status reports just the error code, whichever requests were sent.
                    callback.onError(response.getErrorCode());
                }

            }
        }.execute(getGroupChat && getGroupChatStatus ? new IHttpAction[]{getGroupRequest, statusRequest} :
                getGroupChat ? new IHttpAction[]{getGroupRequest} : new IHttpAction[]{statusRequest});
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // Hepler classes.
    // //////////////////////////////////////////////////////////////////////////////////

    public interface GroupChatCallback {
        /**
         * Receives the result of the group request.
         */
        void onLoaded(GroupChatThreadData threadData);

        /**
         * Receives the result of the status request.
         */
        void onUpdated(GroupChatThreadData threadData);

        /**
         * Gets the error code of a failed response.
         */
        void onError(int errCode);
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // Parcel methods.
    // //////////////////////////////////////////////////////////////////////////////////

    public static final Parcelable.Creator<GroupChatThreadData> CREATOR = new Parcelable.Creator<GroupChatThreadData>() {
        // Subclass creator so that parcels rebuild the member map; ThreadData.CREATOR would read
        // only the base fields.
        public GroupChatThreadData createFromParcel(Parcel in) {
            return new GroupChatThreadData(in);
        }

        public GroupChatThreadData[] newArray(int size) {
            return new GroupChatThreadData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // A null map is written as count 0 and comes back as an empty map; the order count, key,
        // member must match the parcel constructor.
        dest.writeInt(membersMap == null ? 0 : membersMap.size());
        if (membersMap != null) {
            for (Map.Entry<String, GroupChatMemberData> entry : membersMap.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeParcelable(entry.getValue(), flags);
            }
        }

    }

    public GroupChatThreadData(Parcel source) {
        // Base fields are read first, in the order ThreadData.writeToParcel wrote them.
        super(source);

        int count = source.readInt();
        this.membersMap = new ConcurrentHashMap<String, GroupChatMemberData>(count);

        for (int i = 0; i < count; i++) {
            String key = source.readString();
            GroupChatMemberData data = source.readParcelable(GroupChatMemberData.class.getClassLoader());
            // Entries with a null key are skipped, so the map can end up smaller than count.
            if (null != key) {
                this.membersMap.put(key, data);
            }
        }
    }
}
