/*
 * Adapts the group chat info screen for building a new group. Members are shown in create mode,
 * the leave button, date text and add-member icon are hidden, and a create button is made visible.
 * Member count changes flow from the adapter through CreateModeListener back into
 * setParticipantCount. Pressing create hands the fragment's thread data to the host activity, but
 * only when it implements CreateGroupCallback.
 */
package app.groupchat.members;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netlive.pbx.R;

import app.ui.TitleProvider;
import l.a.g0.groupchat.GroupChatInfoFragment;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;

public class CreateGroupFragment extends GroupChatInfoFragment implements TitleProvider {

  /**
   * Static accessor so the anonymous click handler and CreateModeListener's peers can read the
   * thread data being assembled.
   */
  public static GroupChatThreadData getThread(CreateGroupFragment fragment) {
    return fragment.threadData;
  }

  public static void onMemberSelected(CreateGroupFragment fragment, int size) {
    fragment.setParticipantCount(size);
  }

  @Override
  public GroupChatMembersAdapter.MembersChangeListener createMemberListener() {
    return new CreateModeListener(this);
  }

  @Override
  public void setupMembersAdapter() {
    // The context is cast to Activity because the adapter constructor takes one; a context that is
    // not an Activity would throw ClassCastException here.
    Activity activity = (Activity) getContext();
    membersAdapter = new GroupChatMembersAdapter(activity, GroupChatMembersAdapter.TypeMode.CREATE_MODE);
    // A fresh CreateModeListener is attached directly rather than through createMemberListener, so
    // count changes reach setParticipantCount.
    membersAdapter.listener = new CreateModeListener(this);
    membersList.setAdapter(membersAdapter);
  }

  @Override
  public void updateAddMemberIcon() {
    addMemberIcon.setVisibility(View.INVISIBLE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = super.onCreateView(inflater, container, savedInstanceState);
    View createBtn = root.findViewById(R.id.gc_action_btn_create_group);
    createBtn.setVisibility(View.VISIBLE);
    createBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // When the host activity does not implement the callback, the click does nothing.
        if (getActivity() instanceof CreateGroupCallback)
          ((CreateGroupCallback) getActivity()).onCreateGroup(getThread(CreateGroupFragment.this));
      }
    });
    leaveButtonContainer.setVisibility(View.GONE);
    dateText.setVisibility(View.INVISIBLE);
    return root;
  }

  @Override
  public String getTitle(Context ctx) {
    return ctx.getString(R.string.gc_create_title);
  }

  @Override
  public void setupToolbar(View parentView) { /* disabled */ }

  @Override
  public int getLayoutId() {
    return R.layout.group_chat_drawer_for_create_group;
  }

  @Override
  public void updateUserRole(GroupChatThreadData thread) {
    // The role is fixed at 1 whatever thread is passed in.
    setUserRole(1);
  }

  public interface CreateGroupCallback {
    void onCreateGroup(GroupChatThreadData data);
  }

}
