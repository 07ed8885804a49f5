/*
 * Builds group chat notices (photo change, join, leave, new group) as group chat events, with the
 * notice kind as subType, and queues them through send. A new-group notice also carries its
 * thread, the conference id and the member list as JSON.
 */
package unique.packagename.events.data;

import android.app.Activity;
import android.util.Log;

import app.util.StringBuilders;

import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;

public class GroupChatNotificationEventData extends GroupChatEventData {

  public GroupChatNotificationEventData(String number, long timestamp, int direction,
                                        EventsContract.GroupChatNotification.SubType subType) {
    super(number, timestamp, direction);
    // subType takes the enum's subtype value.
    this.subType = subType.subtype;
  }

  public static GroupChatNotificationEventData createPhotoChange(String number, boolean withTimestamp) {
    GroupChatNotificationEventData notificationEventData = new GroupChatNotificationEventData(number,
            StringBuilders.now(), 0, EventsContract.GroupChatNotification.SubType.PHOTO_CHANGE);
    if (withTimestamp) {
      // The optional data1 holds the time of the change in milliseconds.
      notificationEventData.extraData.put("data1", Long.toString(new Date().getTime()));
    }
    return notificationEventData;
  }

  public static GroupChatNotificationEventData createJoinGroup(String number) {
    return new GroupChatNotificationEventData(number, StringBuilders.now(), 0,
            EventsContract.GroupChatNotification.SubType.JOIN_GROUP);
  }

  public static GroupChatNotificationEventData createLeaveGroup(String number) {
    return new GroupChatNotificationEventData(number, StringBuilders.now(), 0,
            EventsContract.GroupChatNotification.SubType.LEAVE_GROUP);
  }

  /**
   * Queues the notice for the sync managers, as the join path does: no error, no retry time,
   * saved as not final.
   */
  public void send(Activity activity) {
    errorMessage = "";
    processTimestamp = 0;
    // The save is not final, so the stored dirty becomes dirty + 1.
    saveToDatabase(activity, false);
  }

  public static GroupChatNotificationEventData createNewGroup(String sourceNumber, String conferenceId,
                                                              Collection<GroupChatMemberData> members, String gcFrom) {
    GroupChatNotificationEventData notificationEventData = new GroupChatNotificationEventData(sourceNumber,
            StringBuilders.now(), 0, EventsContract.GroupChatNotification.SubType.NEW_GROUP);
    // The thread is built from the notice itself, with the conference id.
    notificationEventData.thread = new ThreadData(notificationEventData, conferenceId);
    // Put in extraData, so toContentValues writes it into the gc_from column over the unset gcFrom
    // field.
    notificationEventData.extraData.put("gc_from", gcFrom);
    notificationEventData.extraData.put("data2", conferenceId);
    notificationEventData.extraData.put("data1", buildMembersJson(members).toString());

    return notificationEventData;
  }

  /**
   * Each member becomes an object with its address under "l" and its display name under "dn"; on
   * JSONException the method logs and returns null.
   */
  public static JSONArray buildMembersJson(Collection<GroupChatMemberData> members) {
    try {
      JSONArray json = new JSONArray();

      for (GroupChatMemberData memberData : members) {
        JSONObject persistantMember = new JSONObject();
        persistantMember.put("l", memberData.getAddress());
        persistantMember.put("dn", memberData.getDisplayName());
        json.put(persistantMember);
      }
      return json;
    } catch (JSONException e) {
      Log.e("GroupChatNotifEventD", "Cannot create json members", e);
    }

    return null;
  }
}
