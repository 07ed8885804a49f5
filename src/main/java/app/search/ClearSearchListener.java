/*
 * Empties the search field and switches the screen to state 1 in a single click.
 */
package app.search;

import android.view.View;

import unique.packagename.features.search.UserAddActivity;

public class ClearSearchListener implements View.OnClickListener {
	public final UserAddActivity activity;

	public ClearSearchListener(UserAddActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.searchText.setText("");
		activity.stateHandler.showState(1);
	}
}
