/*
 * When run, refreshes the profile screen of the activity held by the given
 * `ProfileResultCallback`, through the activity's static `refreshProfile` method.
 */
package app.profile;

import unique.packagename.features.profile.MyProfileActivity;

public class ProfileRefreshRunnable implements Runnable {

    public final ProfileResultCallback callback;

    public ProfileRefreshRunnable(ProfileResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        MyProfileActivity.refreshProfile(callback.activity);
    }
}
