/*
 * Builds the missed-call notification. It lists caller names, titles the notification by the
 * number of accepted calls, and opens the call-log tab when tapped. It has no style and no
 * actions, and it sets its channel on Android O and later.
 */
package app.notification;

import androidx.core.app.NotificationCompat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.netlive.pbx.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unique.packagename.events.data.EventData;
import unique.packagename.tabs.TabsFragmentActivity;

public class MissedCallNotification extends BaseNotification {

    public MissedCallNotification(Context context, NotificationManager noticationBar) {
        super(context, noticationBar);
    }

    @Override
    public PendingIntent getContentIntent() {
        Intent intent = TabsFragmentActivity.createIntent(context, TabsFragmentActivity.Tabs.TAB_CALLSLOG, 3);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps the existing pending intent and refreshes
        // its extras.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public String getContentText() {
        // With several senders, names are joined in event order and deduplicated by display name.
        // Calls from Ann, Bob and Ann give "Ann, Bob", and two numbers that resolve to the same
        // name appear once.
        if (senders.size() > 1) {
            StringBuilder result = new StringBuilder();
            Set<String> added = new HashSet<>();
            for (EventData missedCalls : events) {
                String senderName = getSenderName(missedCalls);
                if (!added.contains(senderName)) {
                    if (result.length() > 0) {
                        result.append(", ");
                    }
                    result.append(senderName);
                    added.add(senderName);
                }
            }
            return result.toString();
        } else if (senders.size() == 1) {
            return getSenderName(events.get(0));
        } else {
            // An empty string when no call has been accepted.
            return "";
        }
    }

    @Override
    public String getContentTitle() {
        // Singular only for exactly one event. Any other count, including zero, uses the
        // count-formatted string.
        if (events.size() == 1) {
            return context.getString(R.string.notification_missed_call);
        } else {
            return context.getString(R.string.notification_many_missed_call, getEventCount());
        }
    }

    @Override
    public int getSmallIcon() {
        return R.drawable.ic_stat_call_missed;
    }

    @Override
    public NotificationCompat.Builder createBuilder() {
        NotificationCompat.Builder builder = super.createBuilder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }
        return builder;
    }

    @Override
    public NotificationCompat.Style getStyle() {
        // A null style and null actions make the base builder add neither.
        return null;
    }

    @Override
    public List<NotificationCompat.Action> getActions() {
        return null;
    }

}
