/*
 * Runnable that sends an empty message with code 1 to the activity's handler, which is read when
 * run executes.
 */
package app.preferences;

import unique.packagename.settings.SettingsActivity;

public class HandlerMessageTask
  implements Runnable
{
  public final SettingsActivity activity;
  
  public HandlerMessageTask(SettingsActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    activity.handler.sendEmptyMessage(1);
  }
}
