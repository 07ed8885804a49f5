/*
 * Sets a persistent flag in the default shared preferences whenever the observed contacts data
 * changes, so later code can read that flag instead of listening for the change itself.
 */
package app.sipservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

public class ContactObserver extends ContentObserver {

    public Context context;

    public ContactObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Log.e("ContatWaServic", "onChange");
        // Changes reported as this observer's own are ignored; this class only ever sets the flag
        // to true.
        if (!selfChange) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putBoolean("contactChange", true).apply();
        }

    }
}
