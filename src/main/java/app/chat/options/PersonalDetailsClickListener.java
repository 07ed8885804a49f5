/*
 * Click listener that keeps a chat options fragment and, on a click of its view, asks that
 * fragment's static helper to open personal details.
 */
package app.chat.options;

import android.view.View;

import unique.packagename.widget.PolicyOptionsChatFragment;

public class PersonalDetailsClickListener implements View.OnClickListener {
    public final PolicyOptionsChatFragment fragment;

    public PersonalDetailsClickListener(PolicyOptionsChatFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        PolicyOptionsChatFragment.openPersonalDetailsFrom(this.fragment);
    }
}
