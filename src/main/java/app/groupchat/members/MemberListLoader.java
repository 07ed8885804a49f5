/*
 * Builds the display list of group members off the UI thread and posts it to the adapter's
 * handler, with removed members dropped and the current user moved to the end.
 */
package app.groupchat.members;

import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;
import unique.packagename.settings.SettingsManagerImpl;

public class MemberListLoader implements Runnable {

  private final GroupChatMembersAdapter adapter;

  public MemberListLoader(GroupChatMembersAdapter adapter) {
    this.adapter = adapter;
  }


  @Override
  public void run() {
    List<GroupChatMemberData> items = new ArrayList<GroupChatMemberData>(adapter.members.size());
    // The current user is recognised by comparing each member address with the stored user name.
    final String selfAddress = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName();
    GroupChatMemberData selfMember = null;
    for (GroupChatMemberData member : adapter.members) {
      // The self check runs before the status check, so the current user is kept even when marked
      // DELETED or LEFT.
      if (member.getAddress().equals(selfAddress)) {
        selfMember = member;
        continue;
      }

      if (member.getStatus() != GroupChatMemberData.Status.DELETED && member.getStatus() != GroupChatMemberData.Status.LEFT) {
        member.loadContact();
        items.add(member);
      }
    }

    // Sorting happens before self is appended, so members B and A plus self come out as A, B,
    // self.
    Collections.sort(items, adapter.nameComparator());

    //add self to members list
    if (selfMember != null) {
      selfMember.loadContact();
      items.add(selfMember);
    }

    // The message carries what 0 and the list as obj; the handler processes it on its own thread.
    Message msg = adapter.membersHandler.obtainMessage(0, items);
    adapter.membersHandler.sendMessage(msg);
  }

}
