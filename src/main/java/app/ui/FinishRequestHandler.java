/*
 * Lets an activity close itself when the app broadcasts the finish action. register stores the
 * activity and registers a receiver for that action, the receiver finishes the stored activity,
 * and unregister removes the receiver. Subclasses can turn this off by overriding isEnabled, which
 * both register and unregister check.
 */
package app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import common.util.log.Logger;

public class FinishRequestHandler {
    public Activity activity;

    public final FinishReceiver receiver = new FinishReceiver();

    public void register(Activity activity) {
        this.activity = activity;
        if (isEnabled()) {
            try {
                IntentFilter intent = new IntentFilter("unique.packagename.FINISH");
                // On API 33 and up the receiver is registered as not exported, so only broadcasts
                // from this app or the system reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.activity.registerReceiver(receiver, intent, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.activity.registerReceiver(receiver, intent);
                }
            } catch (Exception e ) {
                // A failure is only logged, and the activity then never receives finish
                // broadcasts.
                Logger.ErrorLogger.debug("Error registering finish request receiver");
            }
        }
    }

    public void unregister() {
        if (isEnabled()) {
            try {
                // If register never ran, activity is null, and the resulting exception is caught
                // and logged like any other failure.
                activity.unregisterReceiver(receiver);
            } catch (Exception e ) {
                Logger.ErrorLogger.debug("Error unregistering finish request receiver");
            }
        }
    }

    public boolean isEnabled() {
        return true;
    }

    public class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes whichever activity was last passed to register.
            activity.finish();
        }
    }
}
