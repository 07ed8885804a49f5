/*
 * Turns a map of attachment URIs to MIME types into saved message events for one SIP address. run
 * walks the entries and picks an event builder on the activity from the type's top-level prefix.
 * It writes messageTime into each built event and saves it as new. vCards are not shared; for them
 * a failure toast is posted through runOnUiThread and nothing is saved.
 */
package app.messages.share;

import android.net.Uri;
import android.widget.Toast;

import com.netlive.pbx.R;
import com.jalvatra.sip.SipFormattedUri;

import java.util.Map;

import unique.packagename.events.data.EventData;
import unique.packagename.messages.share.ShareMessagesActivity;

public class ShareAttachmentsTask implements Runnable {
    public final Map attachments;
    public final SipFormattedUri sipUri;
    public final ShareMessagesActivity activity;
    public final int messageTime;

    public ShareAttachmentsTask(ShareMessagesActivity activity, Map attachments, SipFormattedUri sipUri, int messageTime) {
        this.activity = activity;
        this.attachments = attachments;
        this.sipUri = sipUri;
        this.messageTime = messageTime;
    }

    @Override
    public void run() {
        for (Map.Entry<Uri, String> entry : ((Map<Uri, String>) attachments)
                .entrySet()) {
            EventData event = null;
            // The prefix keeps the slash: "image/png" gives "image/". A type with no slash gives
            // indexOf -1, so the prefix is the empty string and the default branch runs.
            switch (entry.getValue().substring(0, entry.getValue().indexOf("/") + 1)) {
                case "audio/":
                    event = activity.createAudioEventData(entry.getKey(), sipUri);
                    break;
                case "video/":
                    event = activity.createVideoEventData(entry.getKey(), sipUri);
                    break;
                case "image/":
                    event = activity.createImageEventData(entry.getKey(), sipUri);
                    break;
                default:
                    // "text/x-vcard" reaches the default branch because "text/" is not a case;
                    // event stays null, so it is skipped below.
                    if (entry.getValue().equals("text/x-vcard")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run(){
                                Toast.makeText(activity, R.string.share_vcard_failed, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        event = activity.createFileEventData(
                            entry.getKey(), entry.getValue(), sipUri);
                    }
                    break;
            }
            // A null event, such as for a vCard, is neither stamped nor saved, and the loop goes
            // on with the next attachment.
            if (event != null) {
                // The constructor's messageTime value goes into the event's type field before the
                // save.
                event.type = messageTime;
                event.saveAsNew(activity.asContext());
            }
        }
    }
}
