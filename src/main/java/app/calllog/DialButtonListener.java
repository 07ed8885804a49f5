/*
 * Plays the fragment's shared press animation on the tapped view, then starts the dialer activity
 * through the fragment. The fragment must be attached, since its activity is the intent's context.
 */
package app.calllog;

import android.content.Intent;
import android.view.View;

import unique.packagename.dialer.DialerFragmentActivity;

public class DialButtonListener implements View.OnClickListener {
	public final CallLogFragment fragment;

	public DialButtonListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {

		v.startAnimation(fragment.pressAnimation);

		// opens the activity that hosts the dialer fragment
		Intent dialerIntent = new Intent(fragment.getActivity(), DialerFragmentActivity.class);
		fragment.startActivity(dialerIntent);

	}
}
