/*
 * Voicemail aggregate. It uses BaseNotification's event and sender lists and fills in the
 * voicemail title, text, icon and tap target, which opens the call log tab. On Android O and
 * later, the builder is tied to the channel id that NotificationService.updateChannel assigned.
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

public class VoicemailNotification extends BaseNotification {

    public VoicemailNotification(Context context, NotificationManager notificationManager) {
        super(context, notificationManager);
    }

    @Override
    public PendingIntent getContentIntent() {
        Intent notificationIntent = TabsFragmentActivity
                                            .createIntent(context, TabsFragmentActivity.Tabs.TAB_CALLSLOG, 0);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each call.
        return PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public int getSmallIcon() {
        return R.drawable.ic_stat_chat;
    }



    @Override
    public String getContentText() {
        String result = "";
        // With several senders, each display name is listed once in event order; for example,
        // events from A, B, A give "A, B". One sender shows the first event's name, and no senders
        // give an empty string.
        if (senders.size() > 1) {
            StringBuilder builder = new StringBuilder();
            Set<String> names = new HashSet<>();
            for (EventData event : events) {
                String displayName = getSenderName(event);
                if (!names.contains(displayName)) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(displayName);
                    names.add(displayName);
                }
            }
            result = builder.toString();
        } else if (senders.size() == 1) {
            result = getSenderName(events.get(0));
        }
        return result;
    }

    @Override
    public String getContentTitle() {
        // Exactly one event uses the singular string; otherwise getEventCount fills the count into
        // the plural format.
        if (events.size() == 1) {
            return context.getString(R.string.voicemail_notification_ticked);
        } else {
            return context.getString(R.string.voicemail_notification_text, getEventCount());
        }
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
        return null;
    }

    @Override
    public List<NotificationCompat.Action> getActions() {
        return null;
    }
}
