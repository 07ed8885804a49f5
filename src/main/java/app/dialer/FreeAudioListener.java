/*
 * On click, asks the dialog's listener, cast to DialerCallListener, to start an audio call, then
 * dismisses the dialog.
 */
package app.dialer;

import android.view.View;

public class FreeAudioListener implements View.OnClickListener
{
	public final SearchingDialog	dialog;

	public FreeAudioListener(SearchingDialog searchingDialog)
	{
		dialog = searchingDialog;
	}

	@Override
	public void onClick(View v)
	{
		DialerCallListener l = (DialerCallListener) dialog.listener;
		l.onCallClicked();
		dialog.dismiss();
	}
}
