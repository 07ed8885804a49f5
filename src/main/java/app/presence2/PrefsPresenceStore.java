/*
 * Keeps each user's status and last-change time in a private SharedPreferences file, under the
 * user id and the user id plus "ls". Both methods lock the store instance, and apply lets the disk
 * write finish in the background.
 */
package app.presence2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import app.sip.PresenceInfo;

public class PrefsPresenceStore implements PresenceStore {

    public SharedPreferences prefs;
    
    public PrefsPresenceStore(Context context) {
        prefs = context.getSharedPreferences("RlmiPresenceStorage", Context.MODE_PRIVATE);
    }

    /**
     * The id argument is ignored. A missing key returns the shared UNKNOWN instance, and a missing
     * "ls" key reads as 0.
     */
    @Override
    public synchronized PresenceInfo getPresence(String cmd, long id) {
        if (prefs.contains(cmd)) {
            return new StoredPresence(prefs.getInt(cmd, 3), prefs.getLong(cmd + "ls", 0));
        } else {
            return UnknownPresence.UNKNOWN;
        }
    }

    @Override
    public synchronized void savePresences(Map<String, ? extends PresenceInfo> presenceInfo) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ? extends PresenceInfo> entry : presenceInfo.entrySet()) {
            editor.putInt(entry.getKey(), entry.getValue().presenceStatus);
            editor.putLong(entry.getKey() + "ls", entry.getValue().lastChange);
        }

        editor.apply();
    }
}
