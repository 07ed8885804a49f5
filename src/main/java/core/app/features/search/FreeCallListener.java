/*
 * Starts an in-app audio call to a user found in search when the bound view is clicked.
 */
package core.app.features.search;

import android.view.View;

import com.jalvatra.sip.SipUri;

import unique.packagename.calling.CallActivity;
import unique.packagename.features.search.UserAddActivity;

/**
 * Free (in-app) audio call to a found user.
 */
public class FreeCallListener implements View.OnClickListener {

    public final UserAddActivity activity;
    public final String userName;
    public final String domain;

    public FreeCallListener(UserAddActivity activity, String userName, String domain) {
        this.activity = activity;
        this.userName = userName;
        this.domain = domain;
    }

    @Override
    public void onClick(View v) {
        // The SipUri constructor leaves external false, so the formatted copy is not external. A
        // phone-number user name still gets a normalized number.
        CallActivity.startCallActivity(activity, new SipUri(userName, domain, "", "").toFormattedUri(), false);
    }
}
