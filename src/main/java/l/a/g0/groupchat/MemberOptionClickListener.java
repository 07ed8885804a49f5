/*
 * Carries out the option picked in a group member's menu. The clicked position is mapped to a
 * string resource ID through the options list the adapter displays, and that ID selects the
 * action. The actions are opening a profile or chat, starting or cancelling a call, forwarding
 * kick and admin changes to the host activity, or starting the add-to-contacts flow.
 */
package l.a.g0.groupchat;

import android.content.DialogInterface;
import android.content.Intent;

import com.netlive.pbx.R;
import com.jalvatra.sip.SipUri;

import app.contacts.result.ActivityResultHandler;
import app.http.request.HttpRequestTask;
import app.groupchat.request.GroupCancelConferenceRequest;
import unique.packagename.calling.CallActivity;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.MessagesFragmentActivity;

/**
* Listener to group chat options for selected member
*/

public class MemberOptionClickListener implements DialogInterface.OnClickListener {
    public final GroupChatInfoFragment fragment;
    public final GroupChatInfoFragment.MemberOptionsAdapter optionsAdapter;
    public final GroupChatMemberData member;

    public MemberOptionClickListener(GroupChatInfoFragment groupChatInfoFragment, GroupChatInfoFragment.MemberOptionsAdapter optionsAdapter, GroupChatMemberData member) {
        this.fragment = groupChatInfoFragment;
        this.optionsAdapter = optionsAdapter;
        this.member = member;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positions map one-to-one to the adapter's options list, so that list must stay unchanged
        // while the dialog is open.
        switch (optionsAdapter.options.get(which)) {
            case R.string.gc_view_profile:
                GroupChatInfoFragment.openContactInfoFor(fragment, member);
                break;
            case R.string.gc_kick:
                // Kick and admin changes are not performed here; they go to the host through the
                // fragment's listener, which is set in onAttach.
                fragment.listener.onKickMember(member);
                break;
            case R.string.gc_message:
                // Both chat and call address the member by their address, with the display name as
                // the label.
                SipUri uri = new SipUri(member.getAddress(), null, member.getDisplayName(), null);

                Intent intent = MessagesFragmentActivity.createIntent(fragment.getActivity(), uri, null);
                fragment.getActivity().startActivity(intent);
                break;
            case R.string.gc_make_admin:
                fragment.listener.onMakeAdmin(member);
                break;
            case R.string.gc_remove_admin:
                fragment.listener.onRemoveAdmin(member);
                break;
            case R.string.gc_call:
                CallActivity.startCallActivity(fragment.getActivity(), new SipUri(member.getAddress(), "", member.getDisplayName(),
                        "").toFormattedUri(), false);
                break;
            case R.string.gc_call_cancel:
                // Cancelling runs as an HTTP request for this thread and member; no result is
                // handled here.
                new HttpRequestTask(fragment.getActivity()).execute(
                        new GroupCancelConferenceRequest(fragment.threadData, member));
                break;
            case R.string.gc_add_to_contacts:
                // The system "new contact" screen with the member's number and name (request 11).
                // On OK the fragment reloads the thread once the contacts sync reports "ok".
                EventData memberEvent = new EventData();
                memberEvent.number = member.getAddress();
                memberEvent.displayName = member.getDisplayName();
                // A fresh handler replaces any earlier one, and onActivityResult acts only while a
                // handler is set.
                fragment.activityResultHandler = new ActivityResultHandler.DefaultBuilder().handler;
                fragment.activityResultHandler.setEvent(memberEvent);
                fragment.activityResultHandler.attachIncoming(fragment);
                break;

        }
    }
}
