package app.contacts.sync;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import unique.packagename.features.profile.UserProfileEntry;

/**
 * Tells the app that the own avatar changed: an AVATAR_TIMESTAMP broadcast (the action the
 * profile editor uses) with the new avatar timestamp, and whether the avatar was removed.
 */
public class AvatarBroadcaster {

    public static final String EXTRA_TIMESTAMP = "avatar_timestamp";
    public static final String EXTRA_REMOVED = "avatar_removed";

    /**
     * A null bitmap means the avatar was deleted.
     */
    public void send(Context context, Bitmap bitmap, long timestamp) {
        Intent intent = new Intent(UserProfileEntry.AVATAR_TIMESTAMP.name());
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_TIMESTAMP, timestamp);
        intent.putExtra(EXTRA_REMOVED, bitmap == null);
        context.sendBroadcast(intent);
    }
}
