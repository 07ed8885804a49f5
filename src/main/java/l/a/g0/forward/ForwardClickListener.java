/*
 * Collects the items selected on the forward screen's pages and forwards the pending messages to
 * each one. On a click it walks the activity's fragments and turns selected contacts and selected
 * message threads into forward targets keyed by number. It then hands the deduplicated targets to
 * the activity and closes it.
 */
package l.a.g0.forward;

import android.text.TextUtils;
import android.view.View;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.TitleProvider;
import app.contacts.list.PickVippieContactsFragment;
import app.chat.ui.MessageThreadsFragment;
import unique.packagename.events.data.EventData;
import unique.packagename.messages.forward.ForwardMessagesActivity;

public class ForwardClickListener implements View.OnClickListener {

    public final ForwardMessagesActivity forwardActivity;

    public ForwardClickListener(ForwardMessagesActivity forwardActivity) {
        this.forwardActivity = forwardActivity;
    }

    @Override
    public void onClick(View v) {


        List<TitleProvider> selected = forwardActivity.getFragments();

        // Keyed by number, so a recipient picked twice, or picked both as a contact and as a
        // thread, gets a single target.
        Map<String, ForwardMessagesActivity.ForwardTarget> forwardTargetMap = new HashMap<String, ForwardMessagesActivity.ForwardTarget>();

        for (TitleProvider fragment : selected) {
            if (fragment instanceof PickVippieContactsFragment) {
                PickVippieContactsFragment f = (PickVippieContactsFragment) fragment;

                Iterable<Contact> contacts = f.getSelectedContacts();
                for (Contact contact : contacts) {

                    String key = contact.getDefaultPhone().getNumber();
                    SipUri phone = contact.getDefaultPhone();
                    SipFormattedUri formattedUri = SipFormattedUri.from(phone, phone.external);
                    // Contacts pass the fixed type 3 instead of an event type.
                    ForwardMessagesActivity.ForwardTarget target = new ForwardMessagesActivity.ForwardTarget(formattedUri, 3);
                    // A contact always overwrites an existing entry for its key, while a thread
                    // below is added only if its key is still free. Which one survives therefore
                    // depends on the order of the fragments.
                    forwardTargetMap.put(key, target);
                }
            } else if (fragment instanceof MessageThreadsFragment) {
                MessageThreadsFragment f = (MessageThreadsFragment) fragment;

                Iterable<EventData> events = f.getSelectedEvents();
                for (EventData oe : events) {
                    String number = oe.number;
                    // Threads with an empty number fall back to gcFrom.
                    if (TextUtils.isEmpty(number))
                        number = oe.gcFrom;

                    SipUri sipUri = new SipUri(number, null, oe.getDisplayName(), null);
                    sipUri.external = oe.paid;
                    SipFormattedUri formatted = new SipFormattedUri(sipUri, oe.paid);

                    if (!forwardTargetMap.containsKey(formatted.getNumber())) {
                        ForwardMessagesActivity.ForwardTarget target = new ForwardMessagesActivity.ForwardTarget(formatted, oe.getType());
                        forwardTargetMap.put(formatted.getNumber(), target);
                    }
                }
            }
        }
        // Only the map's values are sent. finish() follows immediately, so the screen closes right
        // after the targets are handed over.
        forwardActivity.sendToTargets(forwardTargetMap.values());
        forwardActivity.finish();
    }

}
