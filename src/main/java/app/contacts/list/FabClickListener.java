/*
 * Click handler for the add-contact button that rebuilds the fragment's activity result handler
 * through refreshActivityResultHandler.
 */
package app.contacts.list;

import android.view.View;

public class FabClickListener implements View.OnClickListener {

    public final BaseContactsFragment fragment;

    public FabClickListener(final BaseContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        BaseContactsFragment.refreshActivityResultHandler(fragment);
    }
}
