/*
 * Turns group-chat events into EventData objects, whether they arrive as JSON records or as
 * message bodies that start with a "~[GC ...]" header. createEventData copies the record's fields,
 * passes its "mb" body to parseBody, then calls resolveEventType and finally attaches a
 * GroupChatThreadData built from the same record. parseBody splits a body with messagePattern and
 * fills subType, extraData and sometimes thread according to the GcType its code maps to. GcType
 * constants register their codes in the shared gcTypeByCode map as the enum initializes. Contact
 * names are looked up through StringUtil.provider, cast to ContactsDao.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import event.parser.AttachmentBodyParser;
import event.parser.EventDataParser;

import app.contacts.ContactRepositoryRef;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.util3.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.settings.SettingsManagerImpl;

public class GroupChatEventDataParser extends EventDataParser implements AttachmentBodyParser {

    /**
     * Each constant pairs a wire code with an int; the constructor registers the code in
     * gcTypeByCode. Codes with no case of their own in parseBody's switch (MESSAGE, LEAVE_GROUP,
     * DELETE_GROUP, JOIN_GROUP, DATE, EMPTY_FAKE) take the default branch, which copies this int
     * into subType.
     */
    public enum GcType {
        // message types
        READ_MESSAGE("RM", 0),
        CONFIRM_MESSAGE("CM", 0),
        MESSAGE("MG", 0),

        // notifications
        NOTIFICATION_NEW_GROUP("NG", EventsContract.GroupChatNotification.SubType.NEW_GROUP.subtype),
        NOTIFICATION_LEAVE_GROUP("LG", EventsContract.GroupChatNotification.SubType.LEAVE_GROUP.subtype),
        NOTIFICATION_DELETE_MEMBER("DM", EventsContract.GroupChatNotification.SubType.DEL_MEMBER.subtype),
        NOTIFICATION_GROUP_CHANGE("EG", 0),
        NOTIFICATION_NEW_MEMBER("NM", EventsContract.GroupChatNotification.SubType.ADD_MEMBER.subtype),
        NOTIFICATION_DELETE_GROUP("DG", EventsContract.GroupChatNotification.SubType.DEL_GROUP.subtype),
        NOTIFICATION_JOIN_GROUP("JG", EventsContract.GroupChatNotification.SubType.JOIN_GROUP.subtype),

        // fake types
        DATE("DATE", 50),
        EMPTY_FAKE("empty_fake", 51);

        /**
         * Copied into subType only by parseBody's default branch; it is 0 for the message codes.
         */
        public int type;

        GcType(String code, int type) {
            this.type = type;
            gcTypeByCode.put(code, this);
        }
    }

    /**
     * Filled by the GcType constructors, so it holds entries only once the enum has been
     * initialized. Lookups are exact-case, although messagePattern itself ignores case.
     */
    public static final HashMap<String, GcType> gcTypeByCode = new HashMap<String, GcType>();

    /**
     * Returns the raw map, so callers cast the result; parseBody casts it to GcType.
     */
    public static HashMap getGcTypes() {
        return gcTypeByCode;
    }

    /**
     * Groups: 1 the quoted type code, 2 the group id, 3 the message id, 4 the optional MB list
     * with or without brackets, 5 an optional JSON block, 6 the remaining text. For "~[GC M:'NM'
     * GID:12 MID:34 MB:['a','b']]" the groups are NM, 12, 34 and 'a','b'. Every part is optional
     * and group 5 is greedy, so the JSON block runs to the last closing brace.
     */
    public static final Pattern messagePattern = Pattern.compile("(?:~\\[GC M:\\'(\\w*)\\' GID:(\\d+) MID:(\\d+)(?: MB:\\[?([^\\]]*)\\]?)?])?(?:(\\{.*\\}))?(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public boolean accepts(JSONObject json, boolean oldEvent) {
        return "g".equals(json.optString("s"));
    }

    @Override
    public EventData createEventData(JSONObject json, boolean oldEvent) {
        EventData event = new GroupChatEventData();
        event.sourceId = json.optInt("id");
        event.number = json.optString("gid");
        event.confId = json.optString("mid");
        event.gcFrom = json.optString("rs");
        event.type = 4;
        event.direction = directionOf(json.optString("sb"));
        long timestamp = 0;
        try {
            // A missing "sdt" gives optString's empty string, which fails to parse, so the
            // timestamp stays 0.
            timestamp = AppConfig.utcTimestampFormat.parse(json.optString("sdt")).getTime();
        } catch (ParseException e) {
            // intentionally blank
        }
        event.timestamp = timestamp;
        event.starFlag = json.optInt("fs");
        event.deletedFlag = json.optInt("fd");

        if (event.isIncoming()) {
            event.setDisplayName(json.optString("dn"));
        }

        parseBody(event, json.optString("mb"), null, oldEvent);
        resolveEventType(event, json.optString("ms"), json.optString("mid"));
        try {
            String threadId = json.optString("gid");
            // If this constructor throws, the error is only printed and the event is still
            // returned, keeping whatever thread parseBody set.
            event.thread = new GroupChatThreadData(threadId, json, event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return event;
    }


    /**
     * Maps the "ms" code to a state. With no message id, direction 1 gives state 2 and direction 0
     * gives state 3. With an id, direction 1 events that are notification subtypes get state 2.
     * Other direction 1 events take "s", "d" or "r" and become states 0, 1 or 2, which also set
     * newFlag. For direction 0, "s", "d" or "r" advance state 0 to 1, 2 or 3. Any other code
     * leaves the fields unchanged.
     */
    public void resolveEventType(EventData data, String state, String confId) {
        if (TextUtils.isEmpty(confId)) {
            if (data.direction == 1) {
                data.state = 2;
            } else if (data.direction == 0) {
                data.state = 3;
            }
        } else {
            if (data.direction == 1) {
                if (EventsContract.GroupChatNotification.SubType.fromSubtype(data.subType) != null) {
                    data.state = 2;
                } else {
                    switch (state) {
                        case "s":
                            data.state = 0;
                            data.newFlag = 1;
                            data.dirty = 1;
                            break;
                        case "d":
                            data.state = 1;
                            data.newFlag = 1;
                            break;
                        case "r":
                            data.state = 2;
                            data.newFlag = 0;
                            break;
                    }

                }
            } else if (data.direction == 0) {
                // Only events still in state 0 are advanced, so a state already set earlier (for
                // example by a receipt in parseBody) is kept.
                if (data.state == 0) {
                    switch (state) {
                        case "s":
                            data.state = 1;
                            break;
                        case "d":
                            data.state = 2;
                            break;
                        case "r":
                            data.state = 3;
                            break;
                    }
                }
            }
        }
    }


    @Override
    public boolean acceptsBody(String body, boolean oldEvent) {
        // This prefix check is case-sensitive, unlike messagePattern.
        return body.startsWith("~[GC");
    }

    @Override
    public String parseBody(EventData data, String body, SipUri from, boolean oldEvent) {
        Matcher matcher = messagePattern.matcher(body);
        if (matcher.find()) {
            // set information to event
            if (from != null) {
                // Only callers that supply a SIP sender reach this; the URI's user becomes gcFrom
                // and a non-empty display name replaces the stored one.
                data.setGcFrom(from.getUser());
                if (!TextUtils.isEmpty(from.displayName)) {
                    data.setDisplayName(from.displayName);
                }
            }
            if (matcher.group(2) != null) {
                String groupNumber = matcher.group(2).trim();
                data.number = groupNumber;
            }
            if (matcher.group(3) != null) {
                String confId = matcher.group(3);
                data.confId = confId;
            }

            String messageBody;

            // resolve code
            GcType gcType = GcType.MESSAGE;
            // The GcType.MESSAGE reference above has already initialized the enum, so the code map
            // is populated before this lookup. Unknown codes fall back to MESSAGE.
            if (matcher.group(1) != null) {
                String gcTypeCode = matcher.group(1);
                gcType = (GcType) GroupChatEventDataParser.getGcTypes().get(gcTypeCode);
                if (gcType == null) {
                    gcType = GcType.MESSAGE;
                }
            }

            switch (gcType) {
                case NOTIFICATION_NEW_GROUP:
                    messageBody = null;
                    data.subType = EventsContract.GroupChatNotification.SubType.NEW_GROUP.subtype;
                    if (!TextUtils.isEmpty(matcher.group(5))) {
                        try {
                            // For a block such as {"gs":"Team"}, the group name "Team" becomes the
                            // thread and is stored as data2. A malformed block is only logged.
                            JSONObject json = new JSONObject(matcher.group(5));
                            data.thread = new ThreadData(data, json.optString("gs"));
                            String param2 = json.optString("gs");
                            data.extraData.put("data2", param2);

                        } catch (JSONException e) {
                            Log.w("GroupChatEventDataP", "Cannot parse json:" + matcher.group(5));
                        }
                    }

                    break;
                case NOTIFICATION_NEW_MEMBER:
                    String membersGroupChat = matcher.group(4);
                    data.subType = EventsContract.GroupChatNotification.SubType.ADD_MEMBER.subtype;
                    if (!TextUtils.isEmpty(membersGroupChat)) {
                        List<GroupChatMemberData> members;
                        ContactRepositoryRef contactRepository;
                        members = new ArrayList<GroupChatMemberData>();
                        contactRepository = StringUtil.provider;
                        // Entries are split at commas and stripped of quotes but not trimmed, so
                        // "'a', 'b'" yields "a" and " b". Each member is named from contacts and
                        // falls back to its number, and the list is stored as JSON in data1.
                        String[] entries = membersGroupChat.split(",");
                        for (int i = 0; i < entries.length; i++) {
                            String entry = entries[i].replace("'", "");
                            Contact contact = ((ContactsDao) contactRepository).getContactByNumber(entry, false);
                            if (contact != null) {
                                members.add(new GroupChatMemberData(entry, contact.name, null));
                            } else {
                                members.add(new GroupChatMemberData(entry, entry, null));
                            }
                        }
                        String memberListAsJson = GroupChatNotificationEventData.buildMembersJson(members).toString();
                        data.extraData.put("data1", memberListAsJson);
                    }
                    messageBody = null;

                    break;
                case NOTIFICATION_DELETE_MEMBER:
                    // A missing MB list becomes "". When it equals this user's name, the subtype
                    // is DEL_YOU and no member data is stored. Otherwise data1 gets the number and
                    // data2 the contact name, if one is found.
                    String deleteMemberGroupChat = matcher.group(4) == null ? "" : matcher.group(4).replace("'", "");
                    if (((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName().equals(deleteMemberGroupChat)) {
                        data.subType = EventsContract.GroupChatNotification.SubType.DEL_YOU.subtype;
                    } else {
                        data.subType = EventsContract.GroupChatNotification.SubType.DEL_MEMBER.subtype;
                        if (!TextUtils.isEmpty(deleteMemberGroupChat)) {
                            data.extraData.put("data1", deleteMemberGroupChat);
                            addContactName(deleteMemberGroupChat, data);
                        }
                    }
                    messageBody = null;

                    break;
                case NOTIFICATION_GROUP_CHANGE:
                    // The keys are checked in the order gs, ae, ve, gm, and only the first one
                    // present is used. If none is present, subType stays as it was.
                    if (TextUtils.isEmpty(matcher.group(5))) {
                        // A group-change notice without a JSON block gets subType -1.
                        data.subType = -1;
                    } else {
                        try {
                            JSONObject json = new JSONObject(matcher.group(5));
                            if (json.has("gs")) {
                                // "gs" must hold both "new" and "old" strings; if either is
                                // missing, the JSONException is caught and logged after the fields
                                // set so far are kept.
                                JSONObject jsonGroupName = json.getJSONObject("gs");
                                data.thread = new ThreadData(data, jsonGroupName.getString("new"));
                                String newGroupName = jsonGroupName.getString("new");
                                data.extraData.put("data2", newGroupName);
                                String oldGroupName = jsonGroupName.getString("old");
                                data.extraData.put("data1", oldGroupName);
                                data.subType = EventsContract.GroupChatNotification.SubType.SUBJECT_CHANGE.subtype;
                            } else if (json.has("ae")) {
                                data.subType = EventsContract.GroupChatNotification.SubType.PHOTO_CHANGE.subtype;
                                JSONObject jsonPhoto = json.getJSONObject("ae");
                                String photoString = jsonPhoto.getString("new");
                                // Only when the new photo value is "1" is the "at" time parsed
                                // with the local format and stored in data1 as epoch milliseconds.
                                if ("1".equals(photoString)) {
                                    try {
                                        JSONObject jsonTimeStamp = json.getJSONObject("at");
                                        long dateTemp = AppConfig.localTimestampFormat.parse(jsonTimeStamp.getString("new")).getTime();
                                        String dateStr = Long.toString(dateTemp);
                                        data.extraData.put("data1", dateStr);
                                    } catch (ParseException e) {
                                        Log.e("GroupChatEventDataP", "Cannot parse date", e);
                                    }
                                }
                            } else if (json.has("ve")) {
                                data.subType = EventsContract.GroupChatNotification.SubType.VIDEO_CHANGE.subtype;
                                JSONObject jsonPhoto = json.getJSONObject("ve");
                                String photoString = jsonPhoto.getString("new");
                                // Same as the photo case, using "vt" for the time of a new video.
                                if ("1".equals(photoString)) {
                                    try {
                                        JSONObject jsonTimeStamp = json.getJSONObject("vt");
                                        long dateTemp = AppConfig.localTimestampFormat.parse(jsonTimeStamp.getString("new")).getTime();
                                        String dateStr = Long.toString(dateTemp);
                                        data.extraData.put("data1", dateStr);
                                    } catch (ParseException e) {
                                        Log.e("GroupChatEventDataP", "Cannot parse date", e);
                                    }
                                }
                            } else if (json.has("gm")) {
                                JSONArray adminListChanges = json.getJSONArray("gm");
                                int length = adminListChanges.length();
                                // Each entry overwrites subType and data1, so after the loop they
                                // describe the last entry; "a.new" true means the user became an
                                // admin, false means the user lost admin rights.
                                for (int i = 0; i < length; i++) {
                                    JSONObject adminInfo = adminListChanges.getJSONObject(i);
                                    String user = adminInfo.getString("l");
                                    JSONObject values = adminInfo.getJSONObject("a");
                                    boolean newValueAdmin = values.getBoolean("new");
                                    if (newValueAdmin) {
                                        data.subType = EventsContract.GroupChatNotification.SubType.ADD_ADMINS.subtype;
                                        data.extraData.put("data1", user);
                                        addContactName(user, data);
                                    } else {
                                        data.subType = EventsContract.GroupChatNotification.SubType.DEL_ADMINS.subtype;
                                        data.extraData.put("data1", user);
                                        addContactName(user, data);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.w("GroupChatEventDataP", "Cannot parse json:" + matcher.group(5));
                        }
                    }

                    messageBody = null;
                    break;

                case CONFIRM_MESSAGE:
                    // Without a SIP sender the receipt is marked with subType -1. With one, it
                    // marks an outgoing message (direction 0) as state 2.
                    if (from == null) {
                        data.subType = -1;
                    } else {
                        data.direction = 0;
                        data.state = 2;
                        data.subType = 0;
                    }
                    messageBody = null;

                    break;
                case READ_MESSAGE:
                    // Same as the confirmation, but with state 3 for a read receipt.
                    if (from == null) {
                        data.subType = -1;
                    } else {
                        data.direction = 0;
                        data.state = 3;
                        data.subType = 0;
                    }
                    messageBody = null;
                    break;
                default:
                    // Plain text goes to data1 without the JSON block. When there is a block, any
                    // reply text taken from it becomes originalSource, and the returned body puts
                    // the block back in front: for "{...}hi", data1 is "hi" and the return value
                    // is "{...}hi".
                    data.subType = gcType.type;
                    messageBody = matcher.group(6);
                    data.extraData.put("data1", messageBody);
                    if (!TextUtils.isEmpty(matcher.group(5))) {
                        String json = matcher.group(5);
                        String text = extractReplayText(json);
                        if (!TextUtils.isEmpty(text)) {
                            data.originalSource = text;
                        }
                        messageBody = json + matcher.group(6);
                    }
                    break;
            }
            return messageBody;
        } else {
            data.extraData.put("data1", body);
            return body;
        }
    }

    /**
     * Looks the number up in contacts and stores the contact's name as data2 only if a contact is
     * found; otherwise data2 is left as it was.
     */
    public final void addContactName(String contact, EventData event) {
        ContactRepositoryRef contactRepository = StringUtil.provider;
        Contact contactByNumber = ((ContactsDao) contactRepository).getContactByNumber(contact, false);
        if (contactByNumber != null) {
            String contactName = contactByNumber.name;
            event.extraData.put("data2", contactName);
        }
    }

}
