/*
 * Toggles hold through the call controller, then marks the hold button selected when the returned
 * value says the call is now held.
 */
package app.call.ui;

import android.view.View;

public class HoldClickListener implements View.OnClickListener 
{
	public final CallFragment	fragment;

	public HoldClickListener(CallFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onClick(View arg0) {
		boolean onHold = fragment.callController.onToggleHold();
		fragment.operationsPanel.holdButton.setSelected(onHold);
	}
}
