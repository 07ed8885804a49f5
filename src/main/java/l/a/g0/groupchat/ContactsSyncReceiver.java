/*
 * Waits for the contacts-sync broadcast after a member was added to contacts. When the status
 * extra is ok, it reloads the thread from the provider, rebinds the fragment and unregisters
 * itself.
 */
package l.a.g0.groupchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the group chat thread once contact synchronization has finished
 */

public class ContactsSyncReceiver extends BroadcastReceiver {
    public final GroupChatInfoFragment fragment;

    public ContactsSyncReceiver(GroupChatInfoFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String syncStatus = intent.getStringExtra("com.netlive.pbx.CONTACTS_SYNC");
        if(syncStatus.equals("ok")){
            fragment.bindThread(GroupChatThreadLoader.getInstance().loadThread(fragment.getContext(), fragment.threadData.number));
            fragment.getActivity().unregisterReceiver(fragment.contactsSyncReceiver);
            // Clearing the field stops onDestroy from unregistering the receiver a second time.
            // Any other status leaves the receiver registered.
            fragment.contactsSyncReceiver = null;
        }
    }
}
