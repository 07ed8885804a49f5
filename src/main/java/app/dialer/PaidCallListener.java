/*
 * On click, calls through the dialer fragment behind the dialog's DialerCallListener. It passes
 * numberOf(f) as the number and the dialpad's unformatted text as the display name, then dismisses
 * the dialog.
 */
package app.dialer;

import android.view.View;

public class PaidCallListener implements View.OnClickListener
{
	public final SearchingDialog	dialog;

	public PaidCallListener(SearchingDialog searchingDialog)
	{
		dialog = searchingDialog;
	}

	@Override
	public void onClick(View v)
	{
		DialerCallListener l = (DialerCallListener) dialog.listener;
		DialerFragment f = l.fragment;
		f.callNumber(DialerFragment.numberOf(f), l.fragment.dialpad.getNonFormattedNumber());
		dialog.dismiss();
	}
}
