/*
 * Supplies texts and tap intents for one-to-one message notifications. The sender's name, from the
 * matching contact or else the raw number, is used as the subtext. Message lines are prefixed with
 * the sender only when several senders share the notification. Intents open
 * MessagesFragmentActivity for the event's SIP-formatted URI.
 */
package app.notification;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.jalvatra.contacts.Contact;

import java.util.Set;

import app.contacts.ContactRepositoryRef;
import app.contacts.ContactsDao;
import app.util.StringBuilders;

import unique.packagename.calling.CallActivity;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.MessagesFragmentActivity;

public class MessagesNotification extends NotificationBuilder {

    @Override
    public String buildContentText(Context context, EventData event, ContactRepositoryRef contacts) {
        // Only the message text. With one sender the name already appears through buildSubText as
        // the title.
        return getText(context, event);
    }

    @Override
    public String buildSubText(Context context, EventData event, ContactRepositoryRef contacts) {
        Contact contact = ((ContactsDao) contacts).getContactForEvent(event, false);
        return (contact != null ? contact.name : event.number);
    }

    @Override
    public String buildTitle(Context context, EventData event, Set<Pair<String, Integer>> senders, ContactRepositoryRef contacts) {
        String senderName = "";
        // The prefix is added only with several senders, giving lines such as "Bob: hi". With one
        // sender, senderName stays empty.
        if (senders.size() > 1) {
            Contact contact = ((ContactsDao) contacts).getContactForEvent(event, false);
            String name = (contact != null ? contact.name : event.number);
            senderName = StringBuilders.concat(name, ": ");
        }
        return StringBuilders.concat(senderName, getText(context, event));
    }

    @Override
    public PendingIntent createImageIntent(Context context, ImageAttachmentEventData event) {
        Intent imageIntent = new Intent(context, AttachmentViewerActivity.class);
        AttachmentViewerActivity.putEventExtra(imageIntent, event);
        // The viewer sits above the conversation, so going back from the image opens that chat.
        Intent messagesIntent = MessagesFragmentActivity.createIntent(context, event.toSipFormattedUri(), null);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addNextIntent(messagesIntent).addNextIntent(imageIntent);
        return taskStackBuilder.getPendingIntent(12, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    @Override
    public PendingIntent createGroupIntent(Context context, Set<Pair<String, Integer>> senders, EventData event) {
        Intent messagesIntent = MessagesFragmentActivity.createIntent(context, event.toSipFormattedUri(), null);

        // While CallActivity.started is set, only the messages screen is launched, with no parent
        // stack. Otherwise its declared parent activities are placed beneath it. Both branches use
        // request code 12 with FLAG_CANCEL_CURRENT.
        if (CallActivity.started) {
            return PendingIntent.getActivity(context, 12, messagesIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addParentStack(MessagesFragmentActivity.class);
            taskStackBuilder.addNextIntent(messagesIntent);
            return taskStackBuilder.getPendingIntent(12, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }
}
