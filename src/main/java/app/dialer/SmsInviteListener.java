/*
 * Opens an SMS composer with LordaLorHelper's invite text, addressed to the number typed in the
 * dialer fragment behind the dialog, then dismisses the dialog.
 */
package app.dialer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import app.contacts.StringUtil;
import app.lordalor.LordaLorHelper;
import common.util.log.Logger;

public class SmsInviteListener implements View.OnClickListener
{
    public final SearchingDialog dialog;

    public SmsInviteListener(SearchingDialog searchingDialog)
    {
        dialog = searchingDialog;
    }

    @Override
    public void onClick(View v)
    {
        DialerCallListener l = (DialerCallListener) dialog.listener;
        final DialerFragment fragment = l.fragment;
        final Activity ctx = fragment.hostActivity;
        String number = fragment.getDialedNumber();
        String body = LordaLorHelper.inviteText(ctx);

        Intent smsIntent;
        // KitKat and later use ACTION_SENDTO with an smsto: URI; older versions use ACTION_VIEW
        // with sms:. Both put the text in the "sms_body" extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            smsIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            // With an empty number no data URI is set, so the recipient is left blank.
            if (!StringUtil.isEmptyString(number))
            {
                smsIntent.setData(Uri.parse("smsto:" + number));
            }
            smsIntent.putExtra("sms_body", body);
        } else
        {
            smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            if (!StringUtil.isEmptyString(number))
            {
                smsIntent.setData(Uri.parse("sms:" + number));
            }
            smsIntent.putExtra("sms_body", body);
        }
        // A failure to start the activity is logged, and the dialog is dismissed either way.
        try
        {
            ctx.startActivity(smsIntent);
        } catch (Exception e)
        {
            Logger.ErrorLogger.error(e);
        }
        dialog.dismiss();
    }
}
