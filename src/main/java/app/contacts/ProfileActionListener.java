package app.contacts;

import android.view.View;

/**
 * The invite button of a phone-network number row: opens the SMS app with the invite text.
 */
public class ProfileActionListener implements View.OnClickListener {

    public final ContactInfoFragment.ContactRowData holder;
    public final String number;

    public ProfileActionListener(ContactInfoFragment.ContactRowData holder, String number) {
        this.holder = holder;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        ContactInfoFragment.sendSms(holder.fragment.getActivity(), number);
    }
}
