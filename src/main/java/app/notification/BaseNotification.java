/*
 * Collects incoming events into a single Android notification. addEvent checks each event against
 * a policy for its number and keeps it only if that policy allows a notification. Subclasses
 * supply the title, text, icons, style, actions and tap intent through abstract hooks, and
 * createBuilder puts them together into a NotificationCompat.Builder. Every hook reads the shared
 * senders set and events list, so the result depends on how many distinct senders and events have
 * been added since the last clear. getLargeIcon keeps a one-entry avatar cache keyed by sender
 * number.
 */
package app.notification;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Pair;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.contacts.ContactRepositoryRef;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.policy.db.SqlPolicyStore;

import unique.packagename.events.data.EventData;
import unique.packagename.features.policies.Policy;
import unique.packagename.util.imageloader.AppImageLoader;

public abstract class BaseNotification {

    public Context context;
    /**
     * Insertion-ordered (number, event type) pairs. Repeated events from the same number and type
     * collapse into one entry. The same number with two different types counts as two senders.
     */
    public Set<Pair<String, Integer>> senders = new LinkedHashSet<>();
    public List<EventData> events = new ArrayList<>();
    public NotificationManager notificationManager;
    public ContactRepositoryRef contacts;
    public String channelId;

    public SqlPolicyStore policies = new SqlPolicyStore();

    static {
        new SimpleDateFormat("HH:mm", Locale.US);
    }

    /**
     * Single-entry cache holding the last resolved number and its avatar URI. It starts with an
     * empty key and a null URI, and clear does not reset it.
     */
    public Pair<String, Uri> avatarCache = new Pair<>("", null);

    public abstract PendingIntent getContentIntent();

    public abstract int getSmallIcon();

    public abstract String getContentTitle();

    public abstract String getContentText();

    public abstract NotificationCompat.Style getStyle();

    public abstract List<NotificationCompat.Action> getActions();


    public BaseNotification(Context context, NotificationManager noticationBar) {
        this.context = context;
        this.notificationManager = noticationBar;
        this.contacts = StringUtil.provider;
    }

    /**
     * Goes through createBuilder so that subclass overrides, such as lights and channel, are
     * applied before building.
     */
    public Notification buildNotification() {
        return createBuilder().build();
    }

    public NotificationCompat.Builder createBuilder() {

        // A null channel id is passed here. ChatNotification and MissedCallNotification set their
        // channelId on the returned builder on Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, (String) null);

        builder.setContentTitle(getContentTitle());
        builder.setContentText(getContentText());
        builder.setSmallIcon(getSmallIcon());
        // This is null whenever there is not exactly one sender, so the notification then has no
        // large icon.
        builder.setLargeIcon(getLargeIcon());
        builder.setStyle(getStyle());
        // auto-cancel when tapped
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }
        // not ongoing
        builder.setOngoing(false);
        builder.setColor(context.getResources().getColor(R.color.vippie_violet));
        PendingIntent intent = getContentIntent();
        builder.setContentIntent(intent);

        // A null list from getActions adds no actions.
        List<NotificationCompat.Action> actions = getActions();
        if(actions != null){
            for(NotificationCompat.Action a : actions){
                builder.addAction(a);
            }
        }

        return builder;
    }

    /**
     * A large icon is produced only for exactly one sender, the first pair in the set. On a cache
     * hit senderName stays empty, so the loader gets "" as the name. When no contact matches, both
     * the URI and the name stay unset.
     */
    public Bitmap getLargeIcon() {

        Bitmap result = null;
        if (senders.size() == 1) {
            String senderId = senders.iterator().next().first;
            Uri senderAvatar = null;
            String senderName = "";
            if (senderId.equals(avatarCache.first)) {
                senderAvatar = avatarCache.second;
            } else {
                // The cache is updated only when a contact is found, so a number with no contact
                // is looked up again on every call.
                final Contact senderContact = ((ContactsDao) contacts).getContactByNumber(senderId, false);
                if (senderContact != null) {
                    senderAvatar = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, senderContact.id);
                    avatarCache = new Pair<>(senderId, senderAvatar);
                    senderName = senderContact.name;
                }
            }
            if (senderAvatar != null) {
                result = AppImageLoader.getInstance().loadBitmap(senderAvatar.toString(), context, senderName, false);
            } else {
                result = AppImageLoader.getInstance().loadBitmap(null, context, senderName, false);
            }
        }

        return result;
    }

    public int getEventCount() {
        return events.size();
    }

    /**
     * Falls back to the raw event number when no contact matches the event.
     */
    public String getSenderName(EventData notyf) {
        Contact contact = ((ContactsDao) contacts).getContactForEvent(notyf, false);
        return contact != null ? contact.name : notyf.number;
    }

    /**
     * The policy type is mapped from the event type. Rejected events are neither stored nor
     * recorded as senders.
     */
    public void addEvent(EventData event) {
        Policy policy = policies.queryPolicy(event.number, Policy.typesByEvent.get(event.getType()));
        if (policy.shouldNotify()) {
            events.add(event);
            senders.add(new Pair<>(event.number, event.getType()));
        }
    }

    public void clear() {
        senders.clear();
        events.clear();
    }

}
