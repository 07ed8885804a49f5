/*
 * Click listener that keeps a chat options fragment and, on a click of the view it is set on, asks
 * that fragment's static helper to open custom notifications.
 */
package app.chat.options;

import android.view.View;

import unique.packagename.widget.PolicyOptionsChatFragment;

public class CustomNotificationsClickListener implements View.OnClickListener {
    public final PolicyOptionsChatFragment fragment;

    public CustomNotificationsClickListener(PolicyOptionsChatFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        PolicyOptionsChatFragment.openCustomNotificationsFrom(this.fragment);
    }
}
