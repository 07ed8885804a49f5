/*
 * Avatar update listener that holds the profile activity for other classes such as
 * `ProfileRefreshRunnable`; its result handler does nothing with any result it receives.
 */
package app.profile;

import app.avatar.sync.AvatarUpdateListener;

import unique.packagename.features.profile.MyProfileActivity;

public class ProfileResultCallback implements AvatarUpdateListener {

    public final MyProfileActivity activity;

    public ProfileResultCallback(MyProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(String result) {
    }
}
