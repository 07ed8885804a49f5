/*
 * Looks up display names by combining a preferences cache with a user search. lookupName returns
 * the name already stored under the given login and, at the same time, starts a search by uid.
 * FoundUserListener later stores the found name under the found user's login and reports it to the
 * LookupListener through mainHandler. Until a name has been stored under a login, lookupName
 * returns an empty string for it.
 */
package app.threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import app.contacts.StringUtil;
import app.search.UserSearch;

import unique.packagename.features.search.FoundUser;

public class UnknownNumbersCache {

    public LookupListener listener;
    /**
     * Written by FoundUserListener and replaced by each non-empty match result.
     */
    public FoundUser lastUser;
    public UserSearch search;
    public SharedPreferences preferences;
    /**
     * Static and created when the class is initialised, so it is bound to the looper of the thread
     * that first loads this class.
     */
    public static Handler mainHandler = new Handler();


    public interface LookupListener {
        public void onResult(String login, String displayName);
    }

    public UnknownNumbersCache(Context context, LookupListener listener) {
        this.listener = listener;
        preferences = context.getSharedPreferences("unknown_numbers_preferences", Context.MODE_PRIVATE);
        // The search callback holds this cache, so its results write into the same listener and
        // preferences.
        FoundUserListener callback = new FoundUserListener(this);
        search = new UserSearch(callback);
    }

    /**
     * Returns at once without waiting for the search; the found name arrives later through
     * listener.onResult.
     */
    public String lookupName(String uid, String login) {
        String ret = preferences.getString(login, "");
        search.search(uid);
        return ret;
    }

    /**
     * Example: ("A", "B") gives "A B"; if StringUtil.isEmptyString reports the first name as
     * empty, lastname is returned unchanged.
     */
    public static String formatDisplayName(String firstName, String lastname) {
        if (!StringUtil.isEmptyString(firstName))
            return firstName + " " + lastname;
        return lastname;
    }


}
