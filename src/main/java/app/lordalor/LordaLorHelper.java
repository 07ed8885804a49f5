/*
 * Builds the app's invite text and hands it to other apps or screens: a share link, an SMS
 * composer, an email chooser, or a confirm dialog that leads to the Tweet screen. Each path reads
 * the wrapped activity, so that activity must be set before any of these methods is called.
 * sendSms, sendEmail and shareInvite all format the same invite from string resources through
 * inviteText.
 */
package app.lordalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.netlive.pbx.R;

import app.contacts.StringUtil;
import app.social.FacebookShareHelper;
import common.util.log.Logger;

public class LordaLorHelper {

    public Activity activity;

    public LordaLorHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Creates the process-wide share helper on the first call; every later call reuses the same
     * static instance.
     */
    public void shareInvite() {
        if (FacebookShareHelper.instance == null) {
            FacebookShareHelper.instance = new FacebookShareHelper();
        }
        FacebookShareHelper.instance.shareLink(activity, inviteText(activity));
    }

    /**
     * Fills the invite template's format slots with the app name and then a link, in that order;
     * the template needs two %s slots for both values to appear.
     */
    public static String inviteText(Context context) {
        return String.format(context.getString(R.string.contact_sms_invite_text),
                context.getString(R.string.app_name), "https://app.example/");
    }

    /**
     * Send SMS
     */
    public void sendSms(String tell) {
        String body = inviteText(activity);
        Intent sendIntent;
        // From KitKat on, SENDTO with an smsto: URI targets SMS apps; older releases use VIEW with
        // sms:. In both cases the text travels in the sms_body extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sendIntent = new Intent(Intent.ACTION_SENDTO);
            // With an empty number no data URI is set, so the composer opens without a recipient.
            if (!StringUtil.isEmptyString(tell)){
                sendIntent.setData(Uri.parse("smsto:" + tell));
            }
            sendIntent.putExtra("sms_body", body);
        }
        else {
            sendIntent = new Intent(Intent.ACTION_VIEW);
            if (!StringUtil.isEmptyString(tell)){
                sendIntent.setData(Uri.parse("sms:" + tell));
            }
            sendIntent.putExtra("sms_body", body);
        }
        // A failed launch, for example when no app handles the intent, is logged instead of
        // propagating.
        try {
            activity.startActivity(sendIntent);
        } catch (Exception e) {
            Logger.ErrorLogger.error(e);
        }
    }

    /**
     * Send Email
     */
    public void sendEmail(String toInvite) {
        String body = inviteText(activity);
        String subject = activity.getString(R.string.tell_friends_email_title, activity.getString(R.string.app_name));
        // Subject and body are URI-encoded so spaces and & in them don't break the mailto query,
        // while the address is used as given; an empty address yields
        // mailto:?subject=...&body=....
        String uriText = "mailto:" + toInvite +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(body);
        openEmailChooser(activity, uriText);
    }

    /**
     * Wraps a SENDTO intent for the given mailto URI in a chooser titled "Send email", so the user
     * picks which mail app opens.
     */
    public static void openEmailChooser(Context context, String uriText) {
        Uri uri = Uri.parse(uriText);
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent,"Send email"));
    }

    /**
     * Alert Dialog for twitter invite
     */
    public void showTweetDialog(){
        // The question template receives the app name as its format argument.
        String messageformat = activity.getResources().getString(R.string.twitter_post_on_wall_question);
        String messagestr2   = String.format(messageformat,activity.getResources().getString(R.string.app_name));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(messagestr2);
        // Yes opens the Tweet screen through TweetConfirmListener; No only cancels the dialog.
        builder.setPositiveButton(R.string.button_yes, new TweetConfirmListener(this, activity));
        builder.setNegativeButton(R.string.button_no, new CancelDialogListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }	
}
