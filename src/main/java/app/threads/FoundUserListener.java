/*
 * Receives user-search results for UnknownNumbersCache and, for partial, direct and exact matches,
 * takes the first user in the list. That user is saved as the cache's lastUser. Then, through the
 * cache's static handler, the cache's listener gets the login and formatted name, and the same
 * name is stored in the cache's preferences under that login. List updates, errors and filtered
 * results are ignored.
 */
package app.threads;

import android.content.SharedPreferences;

import java.util.ArrayList;

import app.search.SearchResultCallback;

import unique.packagename.features.search.FoundUser;

public class FoundUserListener implements SearchResultCallback {

    private final UnknownNumbersCache cache;

    public FoundUserListener(UnknownNumbersCache cache) {
        this.cache = cache;
    }

    @Override
    public void onListUpdated() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onPartialMatch(ArrayList<FoundUser> users) {
        // Only the first user of a non-empty list is used; an empty list changes nothing and keeps
        // the previous lastUser.
        if (users.size() > 0) {
            final FoundUser user = users.get(0);
            cache.lastUser = user;
            storeUser(cache.lastUser);
        }

    }

    @Override
    public void onDirectMatch(ArrayList<FoundUser> users) {
        if (users.size() > 0) {
            final FoundUser user = users.get(0);
            cache.lastUser = user;
            storeUser(cache.lastUser);
        }

    }

    @Override
    public void onExactMatch(ArrayList<FoundUser> arrayList) {
        if (arrayList.size() > 0) {
            final FoundUser user = arrayList.get(0);
            cache.lastUser = user;
            storeUser(cache.lastUser);
        }

    }

    @Override
    public void onResultsFiltered(ArrayList<FoundUser> matchingList) {
    }

    public void storeUser(final FoundUser foundUser) {
        // Posting through the static handler runs the callback and the preferences write on that
        // handler's thread, in post order, whatever thread delivered the result.
        UnknownNumbersCache.mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (foundUser != null) {
                    cache.listener.onResult(String.valueOf(foundUser.login),
                            UnknownNumbersCache.formatDisplayName(foundUser.firstName,
                                    foundUser.lastName));
                    SharedPreferences.Editor editor = cache.preferences.edit();
                    // Stored under the login, so a later lookupName call returns this name without
                    // waiting for a search.
                    editor.putString(String.valueOf(foundUser.login),
                            UnknownNumbersCache.formatDisplayName(foundUser.firstName,
                                    foundUser.lastName));
                    // commit writes synchronously on the handler's thread.
                    editor.commit();
                }

            }

        });
    }


}
