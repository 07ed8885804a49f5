/*
 * Turns search callbacks into screen changes on the activity, posting view work to the activity's
 * handler. Exact and partial matches store the first user as foundUser and post a
 * ShowUserRunnable. A direct match with no user moves to state 5 and posts a LookupNumberRunnable
 * for the search text. An empty exact match moves to state 3. An empty partial match sends a new
 * request for pendingText with "q".
 */
package app.search;

import android.widget.Toast;

import java.util.ArrayList;

import app.contacts.StringUtil;
import common.util.log.Logger;
import unique.packagename.features.search.FoundUser;
import unique.packagename.features.search.UserAddActivity;

public class SearchResultHandler implements SearchResultCallback {
	public final UserAddActivity activity;

	public SearchResultHandler(UserAddActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onListUpdated() {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.searchAdapter.notifyDataSetChanged();
				loadAvatar();
			}
		});
	}

	@Override
	public void onResultsFiltered(final ArrayList<FoundUser> users) {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				// Keeps users with a non-blank userName whose userName, first name or last name
				// contains pendingText, ignoring case; for example, pendingText "ann" keeps
				// userName "Joanna".
				ArrayList<FoundUser> uList = new ArrayList<FoundUser>(
						users.size());
				for (FoundUser user : users) {
					if (!StringUtil.isBlank(user.userName)) {
						if (StringUtil.containsIgnoreCase(user.userName, activity.pendingText)
								|| StringUtil.containsIgnoreCase(user.firstName, activity.pendingText)
								|| StringUtil.containsIgnoreCase(user.lastName, activity.pendingText)) {
							uList.add(user);
						}
					}
				}
				// With no survivors the adapter's list is left as it was and state 6 is shown;
				// otherwise the filtered list replaces the adapter's list before state 4 is shown.
				if (uList.size() < 1) {
					activity.stateHandler
							.showState(6);
				} else {
					activity.searchAdapter.users = uList;
					activity.searchAdapter.notifyDataSetChanged();
					activity.stateHandler
							.showState(4);
				}
			}
		});
	}

	@Override
	public void onError() {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity.context, "Error occured", Toast.LENGTH_LONG).show();
			}
		});

	}

	/**
	 * Does nothing while no user has been found; otherwise loads that user's temporary avatar into
	 * the avatar view.
	 */
	public final void loadAvatar() {
		Logger.ErrorLogger.debug("xxx User loadAvatar");
		if (activity.foundUser != null) {
			activity.foundUser.loadTempAvatar(activity.context,
					activity.userAvatar);
		}
	}

	@Override
	public void onDirectMatch(ArrayList<FoundUser> users) {
		if (users.size() > 0) {
			FoundUser item = users.get(0);
			// With at least one user, the first one's contact info opens directly and no state
			// change is made here.
			UserAddActivity.openContactInfoFor(activity, item);
		} else {
			activity.stateHandler
					.postState(5);
			final String text = activity.searchText.getText().toString();
			activity.handler.post(new LookupNumberRunnable(this, text));
		}
	}

	@Override
	public void onExactMatch(ArrayList<FoundUser> users) {
		if (users.size() > 0) {
			// foundUser is set before posting because AddUserClickListener and loadAvatar read it
			// from the activity.
			activity.foundUser = users.get(0);
			FoundUser foundUser = activity.foundUser;
			activity.handler.post(new ShowUserRunnable(this, foundUser));

		} else {
			activity.stateHandler.postState(3);
		}
	}

	@Override
	public void onPartialMatch(ArrayList<FoundUser> users) {
		if (users.size() > 0) {
			activity.foundUser = users.get(0);
			FoundUser foundUser = activity.foundUser;
			activity.handler.post(new ShowUserRunnable(this, foundUser));
		} else {
			activity.inviteAdapterHelper.sendRequest(activity.pendingText,
					"q");
		}

	}
}
