/*
 * Shows the clear button while the search field has text, and hides it with View.INVISIBLE, which
 * keeps its space, when the field is empty. The before and after callbacks do nothing.
 */
package app.search;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import unique.packagename.features.search.UserAddActivity;

public class SearchTextWatcher implements TextWatcher {
	public final UserAddActivity activity;

	public SearchTextWatcher(UserAddActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s.length() == 0) {
			activity.searchTextClear.setVisibility(View.INVISIBLE);
		} else {
			// The check avoids setting the same visibility again on every keystroke.
			if (activity.searchTextClear.getVisibility() != View.VISIBLE) {
				activity.searchTextClear.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
