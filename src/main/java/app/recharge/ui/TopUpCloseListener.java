package app.recharge.ui;

import android.view.View;

import unique.packagename.features.recharge.TopUpPopUp;

/**
 * This class listens for button Close on popup window and it closes the
 * activity.
 */
public class TopUpCloseListener implements View.OnClickListener {
	public final TopUpPopUp popup;

	public TopUpCloseListener(TopUpPopUp popup) {
		this.popup = popup;
	}

	@Override
	public void onClick(View v) {
		// Closes the whole popup activity, not only a view inside it.
		popup.finish();
	}
}
