/*
 * Opens an in-app chat with a user found in search when the view is clicked, passing along that
 * user's contact when one is found.
 */
package core.app.features.search;

import android.view.View;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import app.contacts.StringUtil;
import unique.packagename.features.search.UserAddActivity;
import unique.packagename.messages.MessagesFragmentActivity;

/**
 * Free (in-app) chat with a found user; the user's contact, when there is one, names the chat.
 */
public class FreeSmsListener implements View.OnClickListener {

    public final UserAddActivity activity;
    public final String userName;
    public final String domain;

    public FreeSmsListener(UserAddActivity activity, String userName, String domain) {
        this.activity = activity;
        this.userName = userName;
        this.domain = domain;
    }

    @Override
    public void onClick(View v) {
        // The empty display name and transport make toFullUri give a bare <sip:user@host> with no
        // parameters.
        SipUri uri = new SipUri(userName, domain, "", "");
        // The lookup runs only when StringUtil.provider is set and uses the bare user name, not
        // the domain. Otherwise the chat opens with a null contact.
        Contact contact = StringUtil.provider != null ? StringUtil.provider.getContactByNumber(userName, false) : null;
        activity.startActivity(MessagesFragmentActivity.createIntent(activity, uri, contact));
    }
}
