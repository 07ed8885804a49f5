/*
 * Bridges adapter member events back to a CreateGroupFragment. Only count changes are acted on,
 * forwarded to the fragment's participant count, while taps on individual members are ignored.
 */
package app.groupchat.members;

import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;

public class CreateModeListener implements GroupChatMembersAdapter.MembersChangeListener {

  private final CreateGroupFragment fragment;

  public CreateModeListener(CreateGroupFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onCountChanged(int size) {
    CreateGroupFragment.onMemberSelected(fragment, size);
  }

  @Override
  public void onMemberSelected(GroupChatMemberData member) {
    // do nothing
  }

}
