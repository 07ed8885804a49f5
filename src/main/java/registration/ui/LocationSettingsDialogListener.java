/*
 * Dialog button listener that starts the system location source settings screen from the activity
 * it holds. It ignores which dialog and which button fired it.
 */
package registration.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public final class LocationSettingsDialogListener implements DialogInterface.OnClickListener{

    public final Activity activity;

    public LocationSettingsDialogListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Intent settingsIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(settingsIntent);
    }
}
