/*
 * Supplies texts and tap intents for group-chat notifications. Sender names come from a contact
 * lookup, falling back to event.gcFrom. Events whose subtype is recognised as a group-chat subtype
 * are rendered by AppUtils.getGroupChatEventText instead of as "sender: text". Thread names are
 * loaded by group number, with a fallback string when the thread is missing or unnamed. Both
 * intents open GroupChatActivity for the event's number.
 */
package app.notification;

import app.util.AppUtils;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;

import java.util.Locale;
import java.util.Set;

import l.a.g0.groupchat.GroupChatThreadLoader;
import app.contacts.ContactRepositoryRef;
import app.contacts.ContactsDao;
import app.util.StringBuilders;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.GroupChatActivity;

public class GroupChatNotification extends NotificationBuilder {

    @Override
    public String buildContentText(Context context, EventData event, ContactRepositoryRef contacts) {
        Contact contact = ((ContactsDao) contacts).getContactForEvent(event, false);
        // With no matching contact this falls back to event.gcFrom. One-to-one messages fall
        // back to the number instead.
        String sender = (contact != null ? contact.name : event.gcFrom);

        // A non-null result marks a subtype that EventsContract knows as a group-chat notification
        // subtype. Its text is built by AppUtils rather than prefixed with the sender.
        if (EventsContract.GroupChatNotification.SubType.fromSubtype(event.subType) != null) {
            return AppUtils.getGroupChatEventText(context, event, sender);
        } else {
            return StringBuilders.create(sender, ": ").append(getText(context, event)).toString();
        }
    }

    @Override
    public String buildSubText(Context context, EventData event, ContactRepositoryRef contacts) {
        return getThreadName(event, context);
    }

    @Override
    public String buildTitle(Context context, EventData event, Set<Pair<String, Integer>> senders, ContactRepositoryRef contacts) {
        Contact contact = ((ContactsDao) contacts).getContactForEvent(event, false);
        // The same contact-or-gcFrom fallback as buildContentText.
        String name = (contact != null ? contact.name : event.gcFrom);
        if (EventsContract.GroupChatNotification.SubType.fromSubtype(event.subType) != null) {
            return AppUtils.getGroupChatEventText(context, event, name);
        } else {
            // With one sender the prefix is "Ann: ". With several senders it also names the
            // thread, for example "Ann @ Team: ", so lines from different groups in the inbox can
            // be told apart.
            String senderName = senders.size() == 1 ? StringBuilders.concat(name, ": ") : String.format(Locale.US, "%s @ %s: ", name, getThreadName(event, context));
            return StringBuilders.create(senderName).append(getText(context, event)).toString();
        }
    }

    @Override
    public PendingIntent createImageIntent(Context context, ImageAttachmentEventData event) {
        Intent imageIntent = new Intent(context, AttachmentViewerActivity.class);
        AttachmentViewerActivity.putEventExtra(imageIntent, event);
        Intent messagesIntent = GroupChatActivity.createIntent(context, event.number);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        // Opening the viewer puts the group chat beneath it, so going back from the image returns
        // to the conversation.
        taskStackBuilder.addNextIntent(messagesIntent).addNextIntent(imageIntent);
        // Shares request code 12 with the other chat intents, and FLAG_CANCEL_CURRENT replaces any
        // earlier one.
        return taskStackBuilder.getPendingIntent(12, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final String getThreadName(EventData event, Context context) {
        ThreadData thread = GroupChatThreadLoader.getInstance().loadThread(context, event.number);
        if (thread != null && !TextUtils.isEmpty(thread.name)) {
            return thread.name;
        }
        // Used both when the thread cannot be loaded and when its name is empty.
        return context.getString(R.string.push_notyfication_new_gc);
    }


    @Override
    public PendingIntent createGroupIntent(Context context, Set<Pair<String, Integer>> senders, EventData event) {
        Intent messagesIntent = GroupChatActivity.createIntent(context, event.number);

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        // Places GroupChatActivity's declared parent activities beneath it before the chat itself
        // is added.
        taskStackBuilder.addParentStack(GroupChatActivity.class);
        taskStackBuilder.addNextIntent(messagesIntent);

        return taskStackBuilder.getPendingIntent(12, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    }

}
