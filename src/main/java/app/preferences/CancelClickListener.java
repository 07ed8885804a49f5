/*
 * Dialog click listener whose constructor and onClick do nothing, so the button only closes the
 * dialog.
 */
package app.preferences;

import android.content.DialogInterface;

import unique.packagename.settings.SettingsActivity;

public class CancelClickListener
  implements DialogInterface.OnClickListener
{
  public CancelClickListener(SettingsActivity activity) {}
  
  public void onClick(DialogInterface dialog, int which) {}
}
