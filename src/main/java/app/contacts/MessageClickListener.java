/*
 * Opens the messages screen for a contact row's phone when clicked, building the intent with
 * MessagesFragmentActivity.createIntent from the phone and row contact and starting it from the
 * row's context.
 */
package app.contacts;

import android.view.View;

import com.jalvatra.contacts.Phone;

import unique.packagename.messages.MessagesFragmentActivity;

public class MessageClickListener implements View.OnClickListener {

    public final ContactInfoFragment.ContactRowData holder;
    public final Phone phone;

    public MessageClickListener(ContactInfoFragment.ContactRowData holder, Phone phone) {
        this.holder = holder;
        this.phone = phone;
    }

    @Override
    public void onClick(View v) {
        holder.context.startActivity(MessagesFragmentActivity.createIntent(holder.context, phone, holder.contact));
    }

}
