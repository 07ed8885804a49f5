/*
 * Callbacks through which a search reports list updates, filtered results, errors, and direct,
 * exact or partial matches, each match carrying the matching users.
 */
package app.search;

import java.util.ArrayList;

import unique.packagename.features.search.FoundUser;

public interface SearchResultCallback {
	void onListUpdated();

	void onResultsFiltered(ArrayList<FoundUser> users);

	void onError();

	void onDirectMatch(ArrayList<FoundUser> users);

	void onExactMatch(ArrayList<FoundUser> users);

	void onPartialMatch(ArrayList<FoundUser> users);

}
