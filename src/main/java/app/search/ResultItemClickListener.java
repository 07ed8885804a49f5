/*
 * Opens contact info for the tapped row of the search result list.
 */
package app.search;

import android.view.View;
import android.widget.AdapterView;

import unique.packagename.features.search.FoundUser;
import unique.packagename.features.search.UserAddActivity;

public class ResultItemClickListener implements AdapterView.OnItemClickListener {
	public final UserAddActivity activity;

	public ResultItemClickListener(UserAddActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes the adapter's users list directly, so that list must still hold the rows
		// that were on screen when the tap arrived.
		FoundUser user = activity.searchAdapter.users.get(pos);
		UserAddActivity.openContactInfoFor(activity, user);
	}
}
