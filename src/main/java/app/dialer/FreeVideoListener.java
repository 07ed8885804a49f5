/*
 * On click, asks the dialog's listener, cast to DialerCallListener, to start a video call, then
 * dismisses the dialog.
 */
package app.dialer;

import android.view.View;

public class FreeVideoListener implements View.OnClickListener
{
	public final SearchingDialog	dialog;

	public FreeVideoListener(SearchingDialog searchingDialog)
	{
		dialog = searchingDialog;
	}

	@Override
	public void onClick(View v)
	{
		DialerCallListener l = (DialerCallListener) dialog.listener;
		l.onVideoCallClicked();
		dialog.dismiss();
	}
}
