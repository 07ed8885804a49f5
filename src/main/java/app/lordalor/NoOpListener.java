/*
 * Click listener that does nothing when clicked; the activity passed to its constructor is not
 * stored.
 */
package app.lordalor;

import android.view.View;

import unique.packagename.features.tellfriend.TellFriendActivity;

public class NoOpListener implements View.OnClickListener {
	public NoOpListener(TellFriendActivity activity) {
	}

	@Override
	public void onClick(View v) {
	}

}
