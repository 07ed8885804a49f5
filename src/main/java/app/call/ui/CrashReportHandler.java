/*
 * Uncaught-exception handler that turns a crash into a report. On the activity's UI thread, it
 * cancels notification 14, logs the exception, and shows a dialog titled "Fatal error:" plus the
 * innermost cause's message over a scrollable 8sp stack trace. The Exit button dismisses the
 * dialog and ends the process with System.exit(1).
 */
package app.call.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

	public final Activity activity;

	public CrashReportHandler(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Follows getCause down to the innermost throwable and returns its message, which may be null
	 * and then shows as "Fatal error: null".
	 */
	static public String getRootMessage(Throwable tr) {
		Throwable cause;

		cause = tr;
		while (cause.getCause() != null)
			cause = cause.getCause();
		return cause.getMessage();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		final Throwable finalEx = ex;
		// Views and dialogs must be built on the UI thread, so all report work is posted there.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String finalMsg = "Fatal error: " + getRootMessage(finalEx);

				Throwable e = finalEx;
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				String stackTrace = errors.toString();
				TextView tv = new TextView(activity);
				tv.setText(stackTrace);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0f);
				ScrollView scroll = new ScrollView(activity);
				scroll.addView(tv);
				NotificationManager mNotificationManager = (NotificationManager) activity
						.getSystemService(Context.NOTIFICATION_SERVICE);

				mNotificationManager.cancel(14);

				Log.e("CallActivity", finalMsg, finalEx);
				DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int id) {
						dlg.dismiss();
						System.exit(1);
					}
				};
				new AlertDialog.Builder(activity).setTitle(finalMsg).setView(scroll)
						.setPositiveButton("Exit", ocl).show();

			}

		});
	}

}
