/*
 * Builds notifications for one-to-one messages (type 3) and group chats (type 4). Per-type texts
 * and intents come from a NotificationBuilder looked up by event type. With several senders it
 * shows a generic summary that opens the messages tab. With a single image event from one sender
 * it shows a big picture and a view-image action. Otherwise it shows an inbox of up to the last
 * seven events. createBuilder adds a notification light colour from policies and sets the channel.
 * Almost every hook calls getFirstEvent or reads the first sender, so at least one accepted event
 * must have been added before building.
 */
package app.notification;

import androidx.core.app.NotificationCompat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import com.netlive.pbx.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.StringBuilders;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.policies.Policy;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class ChatNotification extends BaseNotification {

    /**
     * Only types 3 and 4 are registered. forType returns null for any other type, and callers then
     * dereference that null.
     */
    public static final HashMap<Integer, NotificationBuilder> styleByType = new HashMap<>();

    // type 3: messages, type 4: group chat
    static {
        styleByType.put(3, new MessagesNotification());
        styleByType.put(4, new GroupChatNotification());
    }


    /**
     * Incremented on every addEvent call, including events the policy rejected, so it can exceed
     * getEventCount. Reset by clear.
     */
    public int eventCount = 0;

    public ChatNotification(Context context, NotificationManager noticationBar) {
        super(context, noticationBar);
    }

    public static NotificationBuilder forType(int type) {
        return styleByType.get(type);
    }

    @Override
    public void clear() {
        super.clear();
        eventCount = 0;
    }

    @Override
    public List<NotificationCompat.Action> getActions() {
        // subtype 2: image attachment
        if (senders.size() == 1 && getEventCount() == 1 && 2 == getFirstEvent().subType) {
            List<NotificationCompat.Action> actions = new ArrayList<>(1);
            ImageAttachmentEventData event = (ImageAttachmentEventData) getFirstEvent();
            String actionString = context.getString(R.string.message_notification_view_image);
            actions.add(new NotificationCompat.Action(R.drawable.att_view_down, actionString, forType(event.type).createImageIntent(context, event)));
            return actions;
        }
        return null;
    }

    @Override
    public PendingIntent getContentIntent() {
        // Several senders open the messages tab. Request code 12 with FLAG_CANCEL_CURRENT replaces
        // any earlier pending intent that uses the same code.
        if (senders.size() > 1) {
            Intent intent = TabsFragmentActivity.createIntent(context, TabsFragmentActivity.Tabs.TAB_MESSAGES, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return PendingIntent.getActivity(context, 12, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            // With one sender, the first event's type chooses the builder, which makes the
            // chat-specific intent.
            NotificationBuilder builder = ChatNotification.forType(getFirstEvent().getType());
            return builder.createGroupIntent(context, senders, getFirstEvent());
        }
    }

    @Override
    public String getContentText() {
        if (senders.size() > 1) {
            // For example, 5 events from 2 senders formats the string with 5 and 2.
            return context.getString(R.string.notifications_new_multi_few_chats, getEventCount(), senders.size());
        } else if (senders.size() == 1 && getEventCount() == 1) {
            return ChatNotification.forType(getFirstEvent().getType()).buildContentText(context, getFirstEvent(), contacts);
        } else {
            // One sender with several events shows only the event count.
            return context.getString(R.string.notifications_new_multi, getEventCount());
        }
    }

    @Override
    public String getContentTitle() {
        if (senders.size() > 1) {
            return context.getString(org.webrtc.R.string.app_name);
        } else {
            // For one sender the title is the thread name for a group chat, or the contact name or
            // number for a direct message.
            return ChatNotification.forType(getFirstEvent().getType()).buildSubText(context, getFirstEvent(), contacts);
        }
    }

    @Override
    public NotificationCompat.Style getStyle() {

        if (senders.size() == 1 && getEventCount() == 1 && 2 == getFirstEvent().subType) {
            String imagePath = ((ImageAttachmentEventData) getFirstEvent()).getFilePath();
            Bitmap icon = null;
            // The image is loaded synchronously only when a file exists at the path. Otherwise the
            // picture stays null.
            if (StringBuilders.fileExists(imagePath)) {
                // Loaded synchronously on the calling thread, with no target size and no display
                // options.
                icon = AppImageLoader.getInstance().loadImageSync("file://" + imagePath, (com.nostra13.universalimageloader.core.assist.ImageSize) null, (com.nostra13.universalimageloader.core.DisplayImageOptions) null);
            }

            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(icon);

            EventData event = getFirstEvent();
            // The summary is the single event's title line. For one sender that is the text
            // without a sender prefix for messages, or "Name: text" for a group chat.
            style.setSummaryText(ChatNotification.forType(event.getType()).buildTitle(context, event, senders, contacts));

            return style;
        } else {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

            //show only last 7 events
            for (int i = Math.max(getEventCount() - 7, 0); i < getEventCount(); i++) {
                EventData event = events.get(i);
                String message = ChatNotification.forType(event.getType()).buildTitle(context, event, senders, contacts);
                style.addLine(message);
            }
            String titleMessage;
            if (senders.size() > 1) {
                // Reuses the multi-chat content text, so summary and text match for several
                // senders.
                titleMessage = getContentText();
            } else {
                if (senders.size() == 1 && getEventCount() == 1) {
                    titleMessage = context.getString(R.string.notifications_new_message);
                } else {
                    titleMessage = context.getString(R.string.notifications_new_multi, getEventCount());
                }
            }
            style.setSummaryText(titleMessage);

            return style;
        }
    }

    @Override
    public NotificationCompat.Builder createBuilder() {
        NotificationCompat.Builder builder = super.createBuilder();
        // The first-added sender decides the light colour. iterator().next() throws
        // NoSuchElementException if no sender was accepted.
        Pair<String, Integer> firstSender = senders.iterator().next();
        Policy policy = policies.queryPolicy(firstSender.first, Policy.typesByEvent.get(firstSender.second));
        Integer color = null;
        // A custom per-number setting takes precedence. If it is custom but disabled, no light is
        // set and the global policy is not consulted. Otherwise the "settings_global" policy of
        // the same type decides.
        if (policy.enableCustomNotification) {
            if (policy.isEnabled()) {
                color = policy.getValue();
            }
        } else {
            Policy settingsPolicy = policies.queryPolicy("settings_global", policy.type);
            if (settingsPolicy.isEnabled()) {
                color = settingsPolicy.getValue();
            }
        }
        // notification light: color, 100 ms on, 200 ms off
        if (color != null) {
            builder.setLights(color, 100, 200);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }
        return builder;
    }

    @Override
    public int getSmallIcon() {
        return R.drawable.ic_stat_chat_new;
    }

    @Override
    public Bitmap getLargeIcon() {
        Bitmap result = null;
        // Group-chat avatars come from a file named after the group number. Direct messages use
        // the contact-based lookup in the base class.
        if (getFirstEvent().getType() == 4) {
            if (senders.size() == 1) {
                String senderName = getFirstEvent().thread.name;
                Uri senderAvatar = null;
                // The avatar cache is shared with the base class and keyed by number, so a group
                // number and a contact number can overwrite each other's entry.
                if (getFirstEvent().number.equals(avatarCache.first)) {
                    senderAvatar = avatarCache.second;
                } else {
                    // If the file is missing, nothing is cached and the loader gets a null URI
                    // together with the thread name.
                    if (getAvatarPath() != null && new File(getAvatarPath()).exists()) {
                        senderAvatar = Uri.parse(getAvatarPath());
                        avatarCache = new Pair<>(getFirstEvent().number, senderAvatar);
                    }
                }
                if (senderAvatar != null) {
                    // The last argument is true here and false in the base class, so the loader is
                    // told this is a group avatar.
                    result = AppImageLoader.getInstance().loadBitmap(senderAvatar.toString(), context, senderName, true);
                } else {
                    result = AppImageLoader.getInstance().loadBitmap(null, context, senderName, true);
                }
            }
            return result;
        } else {
            return super.getLargeIcon();
        }
    }

    public final String getAvatarPath() {
        // For number "123" this gives the hidden "avatars/" path followed by "123.jpg".
        return StorageUtils.getHiddenFilePath("avatars/") + getFirstEvent().number + ".jpg";
    }

    public final EventData getFirstEvent() {
        // Throws IndexOutOfBoundsException when no event has been accepted.
        return events.get(0);
    }

    @Override
    public void addEvent(EventData event) {
        super.addEvent(event);
        eventCount++;
    }
}
