/*
 * Handles a tap on the typed-number footer. It wraps the footer row's text in a SipUri marked
 * external and passes it to onContactSelected with no Contact.
 */
package app.contacts.list;

import android.view.View;

import com.jalvatra.sip.SipUri;

public class QueryAsSipUriListener implements View.OnClickListener {

    public final PickVippieContactsFragment fragment;

    public QueryAsSipUriListener(final PickVippieContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        SipUri sipUri = new SipUri(fragment.footerView.getText(), "", fragment.footerView.getText(), "");
        sipUri.external = true;
        fragment.onContactSelected(sipUri, null);
    }
}
