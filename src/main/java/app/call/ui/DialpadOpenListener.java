/*
 * Click handler that asks the fragment's call controller to toggle the speakerphone; it does not
 * change the button's selected state itself.
 */
package app.call.ui;

import android.view.View;

public class DialpadOpenListener implements View.OnClickListener 
{
	public final CallFragment	fragment;

	public DialpadOpenListener(CallFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
        fragment.callController.onToggleSpeaker();
	}
}
