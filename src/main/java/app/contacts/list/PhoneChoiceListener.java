/*
 * Handles a tap in the phone-number chooser opened by BaseContactsFragment.onItemClick. The tapped
 * index picks the entry at that position in the contact's phone list, which goes to
 * onContactSelected before the dialog closes.
 */
package app.contacts.list;

import android.content.DialogInterface;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

public class PhoneChoiceListener implements DialogInterface.OnClickListener {

    public final BaseContactsFragment fragment;
    public final Contact contact;

    public PhoneChoiceListener(final BaseContactsFragment fragment, final Contact contact) {
        this.fragment = fragment;
        this.contact = contact;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        fragment.onContactSelected((SipUri) this.contact.getPhoneList().get(which), this.contact);
        dialogInterface.dismiss();
    }
}
