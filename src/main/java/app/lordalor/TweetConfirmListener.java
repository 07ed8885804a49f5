/*
 * Positive-button listener for the tweet prompt; it opens the Tweet screen when the user confirms.
 */
package app.lordalor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import unique.packagename.features.tellfriend.Tweet;

/**
 * For Twitter: opens the Tweet screen when the user confirms.
 */
public class TweetConfirmListener implements DialogInterface.OnClickListener {
	public final Activity activity;
	public final LordaLorHelper helper;

	public TweetConfirmListener(LordaLorHelper helper, Activity activity) {
		this.helper = helper;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The intent is built from the application context, which only supplies the package for
		// the target class, and is started from the helper's activity as a normal in-task launch.
		helper.activity.startActivity(new Intent(activity.getApplicationContext(),Tweet.class));
	}

}
