/*
 * Starts a search from the search field. The text is lowercased and stored as pendingText, and
 * focus and keyboard are dropped. Any current results are cleared from the adapter, and the query
 * goes to inviteAdapterHelper.search. Text shorter than three characters is rejected with a toast
 * instead.
 */
package app.search;

import android.view.View;
import android.widget.Toast;

import com.netlive.pbx.R;

import java.util.ArrayList;

import app.contacts.StringUtil;
import unique.packagename.features.search.FoundUser;
import unique.packagename.features.search.UserAddActivity;

public class SearchClickListener implements View.OnClickListener {
	public final UserAddActivity activity;

	public SearchClickListener(UserAddActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The "searching" message appears before the length check, so it is hidden again when the
		// input is rejected.
		activity.searchMessage.setVisibility(View.VISIBLE);
		activity.searchMessage.setText(R.string.add_searching);
		activity.pendingText = activity.searchText.getText().toString();
		activity.pendingText = activity.pendingText.toLowerCase();
		// An empty string or "ab" fails this check, while "abc" passes; the length is taken after
		// lowercasing.
		if (!StringUtil.isEmptyString(activity.pendingText)
				&& activity.pendingText.length() >= 3) {
			activity.searchText.clearFocus();
			activity.hideKeyboard();
			UserSearchAdapter adapter = activity.searchAdapter;
			ArrayList<FoundUser> users = adapter.users;
			if (users != null) {
				users.clear();
				adapter.notifyDataSetChanged();
			}
			activity.inviteAdapterHelper.search(activity.pendingText);
		} else {
			activity.searchMessage.setVisibility(View.GONE);
			Toast.makeText(activity.context, R.string.add_min_char,
					Toast.LENGTH_LONG).show();
		}
	}
}
