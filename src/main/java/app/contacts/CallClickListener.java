/*
 * Turns a click on a contact row's call action into a voice call or, in pick mode, into a
 * selection handed back to the hosting activity; a user found for the row replaces the row's phone
 * as the target.
 */
package app.contacts;

import android.view.View;

import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import app.contacts.list.BaseContactsFragment;
import unique.packagename.calling.CallActivity;

public class CallClickListener implements View.OnClickListener {

    public final ContactInfoFragment.ContactRowData holder;
    public final Phone phone;

    public CallClickListener(ContactInfoFragment.ContactRowData holder, Phone phone) {
        this.holder = holder;
        this.phone = phone;
    }

    @Override
    public void onClick(View v) {
        SipUri uri = phone;
        if (holder.foundUser != null) {
            // The found user's integer login becomes the decimal user part, paired with that
            // user's phone number.
            uri = new SipUri(Integer.toString(holder.foundUser.login), "", holder.foundUser.phoneNumber, "");
        }
        if (holder.pickMode) {
            // If the hosting activity doesn't implement ContactSelectionListener, the click does
            // nothing in pick mode.
            if (holder.fragment.getActivity() instanceof BaseContactsFragment.ContactSelectionListener) {
                ((BaseContactsFragment.ContactSelectionListener) holder.fragment.getActivity()).onContactSelected(uri, false, holder.contact);
            }
        } else {
            CallActivity.startCallActivity(holder.fragment.getActivity(), uri.toFormattedUri(), holder.contact, false);
        }
    }

}
