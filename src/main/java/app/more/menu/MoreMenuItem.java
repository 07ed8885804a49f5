/*
 * Contract for one menu entry: its icon resource, its title read from resources, its action on
 * selection, and a fragment that the entries shown all return as null.
 */
package app.more.menu;

import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentActivity;

public interface MoreMenuItem {

    int getIconRes();

    String getTitle(Resources res);

    void onSelected(FragmentActivity activity);

    Fragment getFragment();
}
