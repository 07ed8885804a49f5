/*
 * Copies a fixed string when a contact row item is clicked, handing the text and the row
 * fragment's activity to ContactInfoFragment.copyText.
 */
package app.contacts;

import android.view.View;

public class ContactStringClickListener implements View.OnClickListener {

    public final ContactInfoFragment.ContactRowData holder;
    public final String text;

    public ContactStringClickListener(ContactInfoFragment.ContactRowData holder, String text) {
        this.holder = holder;
        this.text = text;
    }

    @Override
    public void onClick(View view) {
        ContactInfoFragment.copyText(holder.fragment.getActivity(), text);
    }

}
