/*
 * Click listener that keeps a chat options fragment and, on a click of its view, asks that
 * fragment's static helper to open starred messages.
 */
package app.chat.options;

import android.view.View;

import unique.packagename.widget.PolicyOptionsChatFragment;

public class StarredMessagesClickListener implements View.OnClickListener {
    public final PolicyOptionsChatFragment fragment;

    public StarredMessagesClickListener(PolicyOptionsChatFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        PolicyOptionsChatFragment.openStarredMessagesFrom(this.fragment);
    }
}
