package app.contacts;

import android.view.View;

/**
 * Forwards every click to ContactActions.showSecondaryActions with the instance given at
 * construction.
 */
public class InfoSecondActionListener implements View.OnClickListener {

    public final ContactActions actions;

    public InfoSecondActionListener(ContactActions actions) {
        this.actions = actions;
    }

    @Override
    public void onClick(View v) {
        ContactActions.showSecondaryActions(actions);
    }

}
