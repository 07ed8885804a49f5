/*
 * Runnable that shows a long toast with the error_deactivating text on the handler's activity. It
 * reads handler.activity when run executes, not at construction.
 */
package app.preferences;

import android.widget.Toast;

import com.netlive.pbx.R;

import unique.packagename.settings.SettingsActivity.DeactivationHandler;

public class DeactivationErrorTask
  implements Runnable
{
  public final DeactivationHandler handler;
  
  public DeactivationErrorTask(DeactivationHandler handler)
  {
    this.handler = handler;
  }
  
  public void run()
  {
    Toast.makeText(handler.activity, handler.activity.getText(R.string.error_deactivating), Toast.LENGTH_LONG).show();
  }
}
