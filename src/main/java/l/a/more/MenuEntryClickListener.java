/*
 * Click handler for one row of the more menu. It calls the entry's onSelected with the hosting
 * activity only when the entry has no fragment, and does nothing otherwise.
 */
package l.a.more;

import android.view.View;

import app.more.menu.MoreMenuItem;

public class MenuEntryClickListener implements View.OnClickListener {
    public final MoreFragment fragment;
    public final MoreMenuItem entry;

    public MenuEntryClickListener(MoreFragment fragment, MoreMenuItem entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        if(entry.getFragment() == null) {
            entry.onSelected(fragment.getActivity());
        }
    }


}
