/*
 * Opens the messages screen for a copy of the row's phone with external set to true, leaving the
 * Phone held by the row unchanged.
 */
package app.contacts;

import android.util.Log;
import android.view.View;

import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import unique.packagename.messages.MessagesFragmentActivity;

public class MessageCloneClickListener implements View.OnClickListener {

    public final ContactInfoFragment.ContactRowData holder;
    public final Phone phone;

    public MessageCloneClickListener(ContactInfoFragment.ContactRowData holder, Phone phone) {
        this.holder = holder;
        this.phone = phone;
    }

    @Override
    public void onClick(View v) {
        try {
            SipUri phoneCopy = ((Phone) phone.clone());
            phoneCopy.external = true;
            holder.context.startActivity(MessagesFragmentActivity.createIntent(holder.context, phoneCopy, holder.contact));
        } catch (CloneNotSupportedException e) {
            Log.e("ContactInfoFragment", "Cannot clone object");
        }
    }

}
