/*
 * Dialog button handler whose constructor and onClick are both empty, so a click adds nothing
 * beyond the dialog's own handling.
 */
package app.dialer;

import android.content.DialogInterface;

import unique.packagename.dialer.FeedbackActivity;

/**
 * Doesn't do anything.
 *
 */
public class FeedbackCancelListener implements DialogInterface.OnClickListener {

	public FeedbackCancelListener(FeedbackActivity activity) {}

	@Override
	public void onClick(DialogInterface dialog, int which) {}

}
