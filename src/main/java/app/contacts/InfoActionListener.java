package app.contacts;

import android.view.View;

/**
 * Forwards every click to ContactInfoFragment.showInfoActions with the instance given at construction.
 */
public class InfoActionListener implements View.OnClickListener {

    public final ContactInfoFragment actions;

    public InfoActionListener(ContactInfoFragment actions) {
        this.actions = actions;
    }

    @Override
    public void onClick(View v) {
        ContactInfoFragment.showInfoActions(actions);
    }

}
