/*
 * Dialog button handler that passes the typed feedback to FeedbackActivity.send along with the
 * activity it was built with.
 */
package app.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

import unique.packagename.dialer.FeedbackActivity;

/**
 * Sends feedback message. 
 *
 */
public class FeedbackSendListener implements DialogInterface.OnClickListener {

	public final FeedbackActivity activity;
	public final EditText feedbackText;

	public FeedbackSendListener(FeedbackActivity activity, EditText feedbackText) {
		this.activity = activity;
		this.feedbackText = feedbackText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The text is read at click time, so edits made after construction are included.
		String text = this.feedbackText.getText().toString();
		FeedbackActivity.send(activity, text);
	}

}
