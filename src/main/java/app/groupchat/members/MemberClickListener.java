/*
 * Click handler bound to one member row that reports the tap to whichever MembersChangeListener
 * the adapter holds when the click happens.
 */
package app.groupchat.members;

import android.view.View;

import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;

public class MemberClickListener implements View.OnClickListener {

  private final GroupChatMembersAdapter adapter;
  private final GroupChatMemberData member;

  public MemberClickListener(GroupChatMembersAdapter adapter, GroupChatMemberData data) {
    this.adapter = adapter;
    this.member = data;
  }

  @Override
  public void onClick(View view) {
    // The listener is read on each click, not at construction, so a listener assigned later still
    // receives taps; with none set the tap is dropped.
    GroupChatMembersAdapter.MembersChangeListener listener = adapter.listener;
    if (listener != null)
      listener.onMemberSelected(member);
  }
}
