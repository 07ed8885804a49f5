/*
 * Keeps three notification aggregates, for chat messages, missed calls and voicemails, in step
 * with the events store. start() wires this up once: a background HandlerThread runs SyncHandler,
 * and ChangeObserver listens on the event URIs and posts a debounced refresh to it. Each refresh
 * runs updateNotifications, which rebuilds the aggregates from every unread row and broadcasts
 * badge counts. When the total has grown, it also plays a sound or picks a channel, then reposts
 * or cancels the three notifications. All state lives in static fields, so start() must run before
 * any refresh or channel update.
 */
package app.notification;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import app.chat.rows.CallLogRow;
import app.chat.rows.EventEntryRenderer;
import app.chat.rows.SingleChatEntryRenderer;
import app.chat.rows.VoicemailRow;
import app.core.contacts.auth.AccountHelper;
import app.events.groupchat.EventFactoryRegistry;
import app.policy.db.SqlPolicyStore;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.VibrationPreference;

public class NotificationService {
    /**
     * Renderers keyed 1 to 3; the LinkedHashMap keeps its values in insertion order.
     */
    public static final  LinkedHashMap<Integer, EventEntryRenderer> factories;
    public static ChatNotification messageNotification;
    public static MissedCallNotification missedCallNotification;
    public static VoicemailNotification voicemailNotification;
    public static NotificationManager notificationManager;
    public static SyncHandler syncHandler;
    public static ChangeObserver changeObserver;
    /**
     * Set once by start() and never reset, so later start() calls only reschedule a refresh.
     */
    public static boolean initialized = false;

    static  {
        factories = new LinkedHashMap();
        factories.put(1, new CallLogRow());
        factories.put(2, new VoicemailRow());
        factories.put(3, new SingleChatEntryRenderer());
        new ArrayList(factories.values());
    }
    /**
     * Called from SyncHandler.handleMessage on the background thread. Precondition: start() has
     * created the three aggregates, which this method reads and clears.
     */
    public static void updateNotifications(Context context){
        Cursor messagesCursor = context.getContentResolver().query(EventsContract.EventsColumns.eventsThreadUri,
                EventsContract.EventsColumns.eventsWithThreadsProjection,
                "new > 0", null,
                null);
        // Totals are taken before clearing, so the alert below fires only when the rebuilt set is
        // larger, for example 2 unread before and 3 after.
        int messageCountBefore = messageNotification.getEventCount();
        int voicemailCountBefore = voicemailNotification.getEventCount();
        int countBefore = missedCallNotification.getEventCount() + voicemailCountBefore + messageCountBefore;
        // The aggregates are rebuilt from scratch on each pass, so an event marked read elsewhere
        // drops out simply by no longer matching new > 0.
        messageNotification.clear();
        voicemailNotification.clear();
        missedCallNotification.clear();
        if (messagesCursor != null) {
            while (messagesCursor.moveToNext()) {
                // columns 6 and 7 hold the event type and sub type
                IEventFactory eventFactory =
                        EventFactoryRegistry.getFactory(messagesCursor.getInt(6),
                                messagesCursor.getInt(7));
                // Rows whose type and sub type have no registered factory are logged and skipped,
                // so they never count toward any badge.
                if (eventFactory == null) {
                    Log.w("NotificationService", "Cannot found factory for type:" +
                            messagesCursor.getInt(6) + " and subtype:" +
                            messagesCursor.getInt(7));
                    continue;
                } else {
                    EventData eventData = new EventData(messagesCursor);
                    // Type 1 rows count as missed calls only with direction 2, and type 3 rows
                    // count as messages only with direction 1; other directions are dropped. Type
                    // 2 rows go to voicemail with no direction check, type 4 rows are handled
                    // below, and any other type is ignored.
                    if (1 == eventData.getType()) {
                        if (2 == eventData.direction) {
                            missedCallNotification.addEvent(eventFactory.fromCursor(messagesCursor));
                        }
                        continue;
                    } else if (3 == eventData.getType()) {
                        if (1 == eventData.direction) {
                            messageNotification.addEvent(eventFactory.fromCursor(messagesCursor));
                        }
                        continue;
                    } else if (2 == eventData.getType()) {
                        voicemailNotification.addEvent(eventFactory.fromCursor(messagesCursor));
                    } else if (4 == eventData.getType()) {
                        EventsContract.GroupChatNotification.SubType notificationType =
                                EventsContract.GroupChatNotification.SubType
                                        .fromSubtype(eventData.subType);
                        // A sub type unknown to GroupChatNotification.SubType is still shown as a
                        // message, while known sub types other than the first are skipped.
                        if (notificationType == null) {
                            messageNotification.addEvent(eventFactory.fromCursor(messagesCursor));
                            continue;
                        }
                        // only the first group chat sub type is shown as a message
                        if (notificationType.ordinal() == 0) {
                            messageNotification.addEvent(eventFactory.fromCursor(messagesCursor));
                        }
                    }
                }
            }
            messagesCursor.close();
        }
        int messageCountAfter = messageNotification.getEventCount();
        int voicemailCountAfter = voicemailNotification.getEventCount();
        int countAfter = missedCallNotification.getEventCount() + voicemailCountAfter + messageCountAfter;

        final String ACTION_BADGE_MISSED = "com.netlive.pbx.notification.missCall_and_voicemails";
        final String ACTION_BADGE_MESSAGE = "com.netlive.pbx.notification.message";
        // Badge broadcasts go out on every call, even when nothing changed. The first carries
        // missed calls plus voicemails; the second carries the chat eventCount.
        Intent badgesBroadcast = new Intent(ACTION_BADGE_MISSED);
        badgesBroadcast.putExtra("count", missedCallNotification.getEventCount() +
                voicemailNotification.getEventCount());
        context.sendBroadcast(badgesBroadcast);
        badgesBroadcast = new Intent(ACTION_BADGE_MESSAGE);
        badgesBroadcast.putExtra("count",messageNotification.eventCount);
        context.sendBroadcast(badgesBroadcast);

        // Sound, vibration, channel choice and reposting happen only when the total grew. An
        // unchanged or smaller total leaves the posted notifications as they are, though both
        // badge updates still run.
        if (countAfter > countBefore) {
            // Each sender is a pair of number and event type, as the policy lookups below use
            // first and second. Merging into one HashSet makes a sender found in several
            // aggregates count once. The element iterator().next() returns depends on hash order,
            // not insertion order.
            Set<Pair<String, Integer>> senders = new HashSet<>(messageNotification.senders);
            senders .addAll(voicemailNotification.senders);
            senders.addAll(missedCallNotification.senders);
            // With several senders before Android O, the alert follows the newest chat event, the
            // last one in events, and is muted if its policy is silent. With no chat events, the
            // global tone for one sender's event type plays.
            if (senders.size() > 1) {
                if (messageNotification.getEventCount() > 0) {
                    List<EventData> events = messageNotification.events;
                    EventData eventData = events.get(events.size() - 1);
                    Policy policy = new SqlPolicyStore().queryPolicy(eventData.number,
                            Policy.typesByEvent.get(eventData.getType()));
                    if (!policy.isSilent()) {
                        // From Android O the channel carries sound and vibration, so updateChannel
                        // takes the place of direct playback.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            updateChannel(senders.iterator().next());
                        } else {
                            playDefaultRingtone(eventData.getType(), context);
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        updateChannel(senders.iterator().next());
                    } else {
                        playDefaultRingtone(senders.iterator().next().second, context);
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    updateChannel(senders.iterator().next());
                } else{
                    // Single sender before Android O: its own policy decides silence. Without a
                    // custom notification, the global policy of the same type supplies both the
                    // sound and the vibration pattern.
                    Pair<String, Integer> sender = senders.iterator().next();
                    SqlPolicyStore policyStore = new SqlPolicyStore();
                    Policy policy = policyStore.queryPolicy(sender.first, Policy.typesByEvent.get(sender.second));
                    if(!policy.isSilent()) {
                        Uri sound;
                        if(policy.enableCustomNotification) {
                            sound = policy.getMessageSoundUri();
                        } else {
                            policy = policyStore.queryPolicy("settings_global", policy.type);
                            sound = policy.getMessageSoundUri();
                        }
                        vibrate(context, policy);
                        // A null sound skips playback, but vibration has already run.
                        if (sound != null) {
                            Ringtone ringtone = getRingtone(sound, context);
                            if (ringtone != null) {
                                ringtone.play();
                            }
                        }
                    }
                }
            }
            // Fixed ids 11, 12 and 13 give each aggregate a single slot, so notify replaces the
            // earlier notification and cancel removes it when the aggregate is empty.
            if (missedCallNotification.getEventCount() > 0) {
                missedCallNotification.notificationManager.notify(11,
                        missedCallNotification.buildNotification());
            } else {
                missedCallNotification.notificationManager.cancel(11);
            }
            if (messageNotification.getEventCount() > 0) {
                messageNotification.notificationManager.notify(12,
                        messageNotification.buildNotification());
            } else {
                messageNotification.notificationManager.cancel(12);
            }
            if (voicemailNotification.getEventCount() > 0) {
                voicemailNotification.notificationManager.notify(13,
                        voicemailNotification.buildNotification());
            } else {
                voicemailNotification.notificationManager.cancel(13);
            }
        }

        // The launcher badge shows the total of all three aggregates. Devices without badge
        // support throw, and the catch lets the refresh complete anyway.
        try {
            me.leolin.shortcutbadger.ShortcutBadger.applyCountOrThrow(context, missedCallNotification.getEventCount() +
                    voicemailNotification.getEventCount() + messageNotification.getEventCount());
        } catch (me.leolin.shortcutbadger.ShortcutBadgeException shortcutBadgeException) {
            String message = "Cannot show native badges on this device: " + shortcutBadgeException.getMessage();
        }
    }

    public static class ChangeObserver extends ContentObserver {

        public ChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            String message = "onChange:" + selfChange;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Removing the pending message before posting a new one collapses a burst of changes
            // into a single refresh, 500 ms after the last change.
            if (syncHandler != null) {
                syncHandler.removeMessages(SyncHandler.SHOW_NOTIFICATION);
                syncHandler.sendEmptyMessageDelayed(SyncHandler.SHOW_NOTIFICATION, 500);
            }
        }
    }

    /**
     * Runs refreshes on the background looper and holds them back until the events account reports
     * its first sync as finished.
     */
    public static final class SyncHandler extends Handler {
        public final Context context;
        static final int SHOW_NOTIFICATION = 1;
        /**
         * Latched to true once the sync marker has been seen, so later messages skip the
         * AccountManager lookup.
         */
        public boolean synced = false;

        public SyncHandler(Looper looper, Context context) {
            super(looper);
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            boolean syncFinished = synced;
            if (!syncFinished) {
                Account eventsAccount = AccountHelper.getAccount(context);
                if (eventsAccount != null) {
                    final String completionMarker = AccountManager.get(context)
                            .getUserData(eventsAccount,
                                    "com.netlive.pbx.EVENTS_SYNC_FINISHED");
                    // Any non-empty marker value counts as finished. A missing account or an empty
                    // marker leaves synced false and drops this message, so the next change
                    // notification tries again.
                    syncFinished = !TextUtils.isEmpty(completionMarker);
                }
                if (syncFinished) {
                    synced = true;
                }
            }
            if (syncFinished) {
                updateNotifications(context);
            }
        }
    }

    /**
     * After the first call, a repeat skips setup and only schedules another refresh. The handler
     * and the aggregates keep the application context, not the caller's context.
     */
    public static void start(Context context) {
        if (!initialized) {
            initialized = true;
            HandlerThread handlerThread =
                    new HandlerThread("NotificationService", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            // The observer is given this handler, so onChange is delivered on the same background
            // thread that runs updateNotifications.
            syncHandler = new SyncHandler(handlerThread.getLooper(), context.getApplicationContext());
            changeObserver = new ChangeObserver(syncHandler);
            context.getContentResolver().registerContentObserver(EventsContract.Messages.messagesUri, true,
                    changeObserver);
            context.getContentResolver().registerContentObserver(EventsContract.Calls.callsUri, true,
                    changeObserver);
            context.getContentResolver().registerContentObserver(EventsContract.Voicemails.voicemailsUri, true,
                    changeObserver);
            context.getContentResolver().registerContentObserver(EventsContract.Calls.callsWithVoicemailsUri, true,
                    changeObserver);
            context.getContentResolver().registerContentObserver(EventsContract.GroupChat.groupChatUri, true,
                    changeObserver);
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            messageNotification = new ChatNotification(context.getApplicationContext(), notificationManager);
            missedCallNotification = new MissedCallNotification(context.getApplicationContext(), notificationManager);
            voicemailNotification = new VoicemailNotification(context.getApplicationContext(), notificationManager);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channel groups and the two default channels are created only when no group named
                // Groups exists yet.
                boolean groupsInfoExist = false;
                List<NotificationChannelGroup> channelsGroups = notificationManager.getNotificationChannelGroups();
                for (NotificationChannelGroup channelGroup : channelsGroups) {
                    if (channelGroup.getName().equals("Groups")) {
                        groupsInfoExist = true;
                    }
                }
                if (!groupsInfoExist) {
                    NotificationChannel globalMessage = new NotificationChannel("globalMessage:::Chats:::1","Default", NotificationManager.IMPORTANCE_DEFAULT);
                    NotificationChannel globalGroup = new NotificationChannel("globalGroups:::Groups:::1","Default", NotificationManager.IMPORTANCE_DEFAULT);
                    globalMessage.setShowBadge(true);
                    globalGroup.setShowBadge(true);
                    NotificationChannelGroup chatsGroup = new NotificationChannelGroup("Chats", "Chats");
                    NotificationChannelGroup groupsGroup = new NotificationChannelGroup("Groups", "Groups");
                    globalMessage.setGroup("Chats");
                    globalGroup.setGroup("Groups");
                    notificationManager.createNotificationChannelGroup(chatsGroup);
                    notificationManager.createNotificationChannelGroup(groupsGroup);
                    notificationManager.createNotificationChannel(globalMessage);
                    notificationManager.createNotificationChannel(globalGroup);
                }
            }
            // Schedules an initial refresh so the notifications reflect rows that were already
            // unread before any change arrives.
            syncHandler.removeMessages(SyncHandler.SHOW_NOTIFICATION);
            syncHandler.sendEmptyMessageDelayed(SyncHandler.SHOW_NOTIFICATION, 500);
        } else {
            syncHandler.removeMessages(SyncHandler.SHOW_NOTIFICATION);
            syncHandler.sendEmptyMessageDelayed(SyncHandler.SHOW_NOTIFICATION, 500);
        }
        Log.e("NotificationService", "Start service");
    }

    /**
     * Plays the policy's pattern once, since repeat index -1 means no repeat. It stays quiet only
     * when the ringer is in silent mode.
     */
    public static void vibrate(Context context, Policy policy) {
        long[] vibration =  policy.messageVibrate.vibrationTimeParrent;
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean silentMode = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
            if (!silentMode) {
                vibrator.vibrate(vibration, -1);
            }
        }
    }

    /**
     * Playback before Android O with the global policy for the event type. It vibrates first, then
     * plays the policy's tone, and falls back to the system default notification tone when that
     * sound cannot be loaded.
     */
    public static void playDefaultRingtone(int eventType, Context context) {
        Policy notificationToneUri = new SqlPolicyStore().queryPolicy("settings_global",
                Policy.typesByEvent.get(eventType));
        Ringtone ringtone = null;
        Uri sound = notificationToneUri.getMessageSoundUri();
        vibrate(context, notificationToneUri);
        ringtone = RingtoneManager.getRingtone(context, sound);
        if (ringtone == null) {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ringtone = RingtoneManager.getRingtone(context, sound);
        }
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /**
     * Picks the channel for all three aggregates. Type 1 policies use the primary channel id and
     * all others use the secondary one. As on older versions, a sender without a custom policy
     * uses the global policy of the same type.
     */
    public static void updateChannel(Pair<String, Integer> sender) {
        // sender.second is an event type, mapped to a policy type through Policy.typesByEvent.
        SqlPolicyStore policyStore = new SqlPolicyStore();
        Policy policy = policyStore.queryPolicy(sender.first, Policy.typesByEvent.get(sender.second));
        if(!policy.enableCustomNotification)
            policy = policyStore.queryPolicy("settings_global", policy.type);
        // The generated id is saved on the policy, so the channel is created only when the id is
        // still empty. Later calls just point all three aggregates at the stored id. Channel sound
        // and vibration are fixed at creation from the policy as it stood then.
        if (policy.type == 1) {
            if (TextUtils.isEmpty(policy.groupId)) {
                policy.createPrimaryChannelId(policy.identify);
                policy.save();
                NotificationChannel policyChannel = new NotificationChannel(
                        policy.groupId, policy.identify, NotificationManager.IMPORTANCE_DEFAULT);
                policyChannel.setShowBadge(true);
                policyChannel.setSound(policy.getMessageSoundUri(), null);
                policyChannel.enableVibration(!policy.messageVibrate.equals(VibrationPreference.Type.TYPE_OFF));
                policyChannel.setGroup("Chats");
                notificationManager.createNotificationChannel(policyChannel);
                messageNotification.channelId = policy.groupId;
                missedCallNotification.channelId = policy.groupId;
                voicemailNotification.channelId = policy.groupId;
            } else {
                messageNotification.channelId = policy.groupId;
                missedCallNotification.channelId = policy.groupId;
                voicemailNotification.channelId = policy.groupId;
            }
        } else {
            if(TextUtils.isEmpty(policy.messageId)) {
                policy.createSecondaryChannelId(policy.identify);
                policy.save();
                NotificationChannel policyChannel = new NotificationChannel(
                        policy.messageId, policy.identify, NotificationManager.IMPORTANCE_DEFAULT);
                policyChannel.setShowBadge(true);
                policyChannel.setSound(policy.getMessageSoundUri(), null);
                policyChannel.enableVibration(!policy.messageVibrate.equals(VibrationPreference.Type.TYPE_OFF));
                policyChannel.setGroup("Chats");
                notificationManager.createNotificationChannel(policyChannel);
                messageNotification.channelId = policy.messageId;
                missedCallNotification.channelId = policy.messageId;
                voicemailNotification.channelId = policy.messageId;
            } else {
                messageNotification.channelId = policy.messageId;
                missedCallNotification.channelId = policy.messageId;
                voicemailNotification.channelId = policy.messageId;
            }
        }
    }

    /**
     * Same fallback as playDefaultRingtone, without playing. It returns null only if even the
     * default notification tone cannot be loaded.
     */
    public static Ringtone getRingtone(Uri sound, Context context){
        Ringtone ringtone = null;
        ringtone = RingtoneManager.getRingtone(context, sound);
        if (ringtone == null) {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ringtone = RingtoneManager.getRingtone(context, sound);
        }
        return ringtone;
    }
}
