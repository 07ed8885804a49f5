/*
 * Dialog click listener that calls AppUtils.sendCloudToken with false, the activity, an empty
 * string and "logout". It ignores which button was pressed.
 */
package app.preferences;

import app.util.AppUtils;

import android.content.DialogInterface;

import unique.packagename.settings.SettingsActivity;

public class LogoutClickListener
  implements DialogInterface.OnClickListener
{
  public final SettingsActivity activity;
  
  public LogoutClickListener(SettingsActivity activity)
  {
    this.activity = activity;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    AppUtils.sendCloudToken(false, activity, "", "logout");
  }
}
