package app.contacts;

import android.view.View;

public class ContactStringClickListener implements View.OnClickListener {

    public final ContactActions.ContactRowData holder;
    public final String text;

    public ContactStringClickListener(ContactActions.ContactRowData holder, String text) {
        this.holder = holder;
        this.text = text;
    }

    @Override
    public void onClick(View view) {
        // Copies the text fixed at construction; the fragment must still be attached.
        ContactActions.copyText(holder.fragment.getActivity(), text);
    }

}
