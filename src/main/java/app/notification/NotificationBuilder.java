/*
 * Shared base for notification text builders: subclasses supply the title, content text, subtext
 * and tap intents, while getText turns one event into a line of preview text from its attachment
 * label and data columns.
 */
package app.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Pair;

import java.util.Set;

import app.contacts.ContactRepositoryRef;
import app.util3.AttachmentType;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;

public abstract class NotificationBuilder {
    public abstract String buildTitle(Context context, EventData event, Set<Pair<String, Integer>> senders, ContactRepositoryRef contactRepository);
    public abstract String buildContentText(Context context, EventData event, ContactRepositoryRef contactRepository);
    public abstract String buildSubText(Context context, EventData event, ContactRepositoryRef contactRepository);
    public abstract PendingIntent createGroupIntent(Context context, Set<Pair<String, Integer>> senders, EventData newestEvent);
    public abstract PendingIntent createImageIntent(Context context, ImageAttachmentEventData attachment);

    public String getText(Context context, EventData event) {
        String text;
        text = AttachmentType.getAttachmentLabel(context, event.subType);
        // The label for the sub type is the default text. Sub type 0 replaces it with data1, 5
        // appends a space and data2, and 6 appends data5 with no separator. Any other sub type
        // keeps the label alone.
        switch (event.subType){
            case 0:
                text = event.getData("data1");
                break;
            case 5:
                text += " " + event.getData("data2");
                break;
            case 6:
                text += event.getData("data5");
                break;
        }
        return text;
    }
}
