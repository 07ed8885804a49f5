/*
 * Click listener that keeps a chat options fragment and, on a click of its view, asks that
 * fragment's static helper to open recent locations.
 */
package app.chat.options;

import android.view.View;

import unique.packagename.widget.PolicyOptionsChatFragment;

public class RecentLocationClickListener implements View.OnClickListener {
    public final PolicyOptionsChatFragment fragment;

    public RecentLocationClickListener(PolicyOptionsChatFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        PolicyOptionsChatFragment.openRecentLocationFrom(this.fragment);
    }
}
