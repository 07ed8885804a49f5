package event.parser;

import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import org.json.JSONObject;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;

/**
 * Handles events whose "s" is "c" or "f".
 */
public class CallEventParser extends EventDataParser {
    @Override
    public boolean accepts(JSONObject json, boolean groupal) {
        return "c".equals(json.optString("s")) || "f".equals(json.optString("s"));
    }

    @Override
    public EventData createEventData(JSONObject json, boolean groupal) {
        final EventData eventData = super.createEventData(json, groupal);
        eventData.newFlag = json.optInt("new");
        eventData.type = 1;
        final String duration = json.optString("cd");
        // The raw "cd" string is kept as is, and read again below as an int.
        eventData.extraData.put("data1", duration);
        // A missing or non-numeric "cd" gives 0, which makes an incoming call count as missed.
        final int callDuration = json.optInt("cd");
        final int direction = directionOf(json.optString("sb"));
        // an incoming call with no duration counts as missed
        eventData.direction = (direction == 1 && callDuration == 0) ? 2 : direction;
        // A non-empty "ext" replaces the number fillCommonFields took from "rs".
        if (!TextUtils.isEmpty(json.optString("ext"))) {
            eventData.setNumber(json.optString("ext"));
        }

        if (json.optString("rs").startsWith("88881")) {
            eventData.subType = -1;
        }
        if (eventData.paid) {
            // E.g. rs "48123" is shown as "+48123".
            eventData.setDisplayName("+" + json.optString("rs"));
        }
        // Runs after the number is set, so the contact lookup sees the final number.
        final Contact contact = ((ContactsDao) StringUtil.provider).getContactForEvent(eventData, true);
        ThreadData thread;
        if (contact != null) {
            thread = new ThreadData(eventData,
                    contact.name,
                    contact.sortKey,
                    null,
                    json
            );

        } else {
            thread = new ThreadData(eventData, eventData.getDisplayName());
        }
        thread.allowedOperation = ThreadData.Operation.ONLY_INSERT; //call can only add new thread
        eventData.thread = thread;
        return eventData;
    }

}
