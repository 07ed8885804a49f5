/*
 * Dialog button listener that cancels whichever dialog reports the click; it serves as the "no"
 * answer of the tweet prompt.
 */
package app.lordalor;

import android.content.DialogInterface;

/**
 * For twitter: dismisses the dialog.
 */
public class CancelDialogListener implements DialogInterface.OnClickListener {
	public CancelDialogListener(LordaLorHelper lordaLorHelper) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();		
	}

}
