/*
 * Handles a click on one phone of a contact row: pick mode hands the phone itself to the hosting
 * activity as a non-video selection, otherwise a call starts to SipFormattedUri.from(phone, true).
 * Unlike CallClickListener, no found user replaces the phone.
 */
package app.contacts;

import android.view.View;

import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;

import app.contacts.list.BaseContactsFragment;
import unique.packagename.calling.CallActivity;

public class PhoneCallClickListener implements View.OnClickListener {

    public final ContactInfoFragment.ContactRowData holder;
    public final Phone phone;

    public PhoneCallClickListener(ContactInfoFragment.ContactRowData holder, Phone phone) {
        this.holder = holder;
        this.phone = phone;
    }

    @Override
    public void onClick(View v) {
        if (holder.pickMode) {
            // Activities that don't implement ContactSelectionListener make the click a no-op in
            // pick mode.
            if (holder.fragment.getActivity() instanceof BaseContactsFragment.ContactSelectionListener) {
                ((BaseContactsFragment.ContactSelectionListener) holder.fragment.getActivity()).
                        onContactSelected(phone, false, holder.contact);
            }
        } else {
            CallActivity.startCallActivity(holder.fragment.getActivity(), SipFormattedUri.from(phone, true), holder.contact, false);
        }
    }

}
