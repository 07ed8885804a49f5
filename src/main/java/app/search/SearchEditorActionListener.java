/*
 * Makes the keyboard's send, done and search actions behave like a tap on the search button, so
 * typing and tapping run the same click handler.
 */
package app.search;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import unique.packagename.features.search.UserAddActivity;

public class SearchEditorActionListener implements TextView.OnEditorActionListener {

	public final UserAddActivity activity;

	public SearchEditorActionListener(UserAddActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEND
				|| actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == EditorInfo.IME_ACTION_SEARCH) {
			activity.searchButton.performClick();
			// Returning true marks the action as consumed; every other action returns false and
			// falls through to default handling.
			return true;
		}
		return false;
	}
}
