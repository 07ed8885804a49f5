/*
 * Shared base for member list adapters, holding the activity and the member collection.
 * loadMembers swaps in a thread's members and starts a MemberListLoader on a new thread, which
 * sends the filtered, sorted list back through the adapter's handler.
 */
package app.groupchat.members;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;

public abstract class MembersAdapterBase extends RecyclerView.Adapter {

  public Collection<GroupChatMemberData> members;
  public Activity activity;

  public MembersAdapterBase(final Activity context) {
    activity = context;
    members = new ArrayList<GroupChatMemberData>();
    activity.getLayoutInflater();
  }

  public void loadMembers(final GroupChatThreadData groupChat) {
    members = groupChat.getMembers();
    groupChat.getOwnerLogin();
    // The cast means only GroupChatMembersAdapter instances may call this; any other subclass
    // would throw ClassCastException.
    new Thread(new MemberListLoader((GroupChatMembersAdapter) this)).start();
  }

  @Override
  public long getItemId(int position) {
    // Ids equal positions, so they do not follow an item when the list is reordered.
    return position;
  }
}
