/*
 * Models a group chat event. Constructors that build a new event set type 4, while the Parcel,
 * Cursor and copy constructors keep the source's type. Rows are saved through the group chat URI,
 * and data1 supplies both the preview text and the subtitle.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.StringBuilders;

import com.jalvatra.sip.SipUri;

import unique.packagename.events.EventsContract;

public class GroupChatEventData extends EventData {

  /**
   * Its own creator, so unparcelling yields a GroupChatEventData.
   */
  public static final Parcelable.Creator<GroupChatEventData> CREATOR = new Parcelable.Creator<GroupChatEventData>() {
    @Override
    public GroupChatEventData createFromParcel(Parcel in) {
      return new GroupChatEventData(in);
    }

    @Override
    public GroupChatEventData[] newArray(int size) {
      return new GroupChatEventData[size];
    }
  };

  public GroupChatEventData() {
    type = 4;
  }

  public GroupChatEventData(String number, long timestamp, int direction) {
    super(number, timestamp, direction);
    type = 4;
  }

  public GroupChatEventData(String number, long timestamp, int direction, String displayName) {
    super(number, timestamp, direction);
    type = 4;
    extraData.put("data1", displayName);
  }

  public GroupChatEventData(Parcel in) {
    super(in);
  }

  public GroupChatEventData(Cursor cursor) {
    super(cursor);
  }

  public GroupChatEventData(EventData eventData) {
    super(eventData);
  }

  @Override
  public String getSubtitle() {
    return getPreviewText();
  }

  public static GroupChatEventData createGroupChat(SipUri sipUri, String groupName) {
    // Uses the URI's user as the number, the current time as the timestamp, direction 0, and the
    // group name in data1.
    return new GroupChatEventData(sipUri.getUser(), StringBuilders.now(), 0, groupName);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

  @Override
  public Uri getContentUri() {
    // saveToDatabase and buildOperation use this URI instead of the events URI.
    return EventsContract.GroupChat.groupChatUri;
  }

  @Override
  public String getPreviewText() {
    return getData("data1");
  }

  @Override
  public EventData createEmpty() {
    return new GroupChatEventData();
  }
}
