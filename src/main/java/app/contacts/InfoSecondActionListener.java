package app.contacts;

import android.view.View;

/**
 * Forwards every click to ContactInfoFragment.showSecondaryActions with the instance given at
 * construction.
 */
public class InfoSecondActionListener implements View.OnClickListener {

    public final ContactInfoFragment actions;

    public InfoSecondActionListener(ContactInfoFragment actions) {
        this.actions = actions;
    }

    @Override
    public void onClick(View v) {
        ContactInfoFragment.showSecondaryActions(actions);
    }

}
