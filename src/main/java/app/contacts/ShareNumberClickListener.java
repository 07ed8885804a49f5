/*
 * Forwards a share started elsewhere to the messages screen for the clicked phone, then closes the
 * current screen.
 */
package app.contacts;

import android.content.Intent;
import android.view.View;

import com.jalvatra.contacts.Phone;

import unique.packagename.contacts.ContactMode;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;

public class ShareNumberClickListener implements View.OnClickListener {

    public final ContactInfoFragment.ContactRowData holder;
    public final Phone phone;

    public ShareNumberClickListener(ContactInfoFragment.ContactRowData holder, Phone phone) {
        this.holder = holder;
        this.phone = phone;
    }

    @Override
    public void onClick(View v) {
        Intent intent = MessagesFragmentActivity.createIntent(holder.context, phone, holder.contact);
        // The share mode and the share data copied from the current activity's intent must be on
        // the intent before startActivity reads it.
        ContactMode.PICK_PHONE_NUMBER_FOR_SHARE.setupStartIntent(intent);
        MyFirebaseMessagingService.PushUtils.copyShareData(holder.fragment.getActivity().getIntent(), intent);
        holder.fragment.startActivity(intent);
        // finish runs after the new activity is started, so this screen leaves the back stack.
        holder.fragment.getActivity().finish();
    }

}
