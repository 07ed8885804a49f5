/*
 * Runnable that, while the activity is started, asks the user what to do with one number through a
 * three-button dialog.
 */
package app.did.ui;

import android.app.AlertDialog;

import com.netlive.pbx.R;

import unique.packagename.features.did.DidActivity;

public class RemoveDialogTask implements Runnable
{
	public final DidActivityListener.NumbersLoadedTask.RemoveNumberCallback callback;
	public final PhoneNumber number;
	
	public RemoveDialogTask(DidActivityListener.NumbersLoadedTask.RemoveNumberCallback callback, PhoneNumber number)
	{
		this.callback = callback;
		this.number = number;
	}
	@Override
	public void run()
	{
		// The activity is reached through the callback chain set up by NumbersLoadedTask.
		final DidActivity activity = callback.outerRunnable.outerListener.activity;
		final PhoneNumber number = this.number;
		if (activity.started)
		{	
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
			// The message is filled with the app name and the number; remove and keep both call
			// the loader's removeNumber, with true and false respectively, while cancel only
			// closes the dialog.
			builder.setTitle(R.string.app_name).setMessage(String.format(activity.getString(R.string.did_remove_msg),activity.getString(R.string.app_name),number.number))
					.setPositiveButton(R.string.did_remove,			new RemoveNumberClickListener(activity, number))
					.setNeutralButton(R.string.did_keep,			new KeepNumberClickListener(activity, number))
					.setNegativeButton(R.string.button_cancel, 		new RemoveCancelListener(activity));								
			builder.create().show();
		}
	}
}
