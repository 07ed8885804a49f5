package app.contacts;

import android.view.View;

/**
 * Forwards every click to ContactActions.showInfoActions with the instance given at construction.
 */
public class InfoActionListener implements View.OnClickListener {

    public final ContactActions actions;

    public InfoActionListener(ContactActions actions) {
        this.actions = actions;
    }

    @Override
    public void onClick(View v) {
        ContactActions.showInfoActions(actions);
    }

}
