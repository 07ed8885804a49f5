package event.parser;

import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.thread.ThreadData;

/**
 * Handles events whose "s" is "m"; acceptsBody takes any body, so it also serves as the plain-text
 * body parser.
 */
public class MessageParser extends EventDataParser implements AttachmentBodyParser {

    public static final Pattern messagePattern;

    static {
        // Groups: 1 = ID|CONF|READ, 2 = alphanumeric id, 3 = optional {...} metadata, 4 =
        // remaining text. E.g. "~[ID:ab12]{..}hi" → "ID", "ab12", "{..}", "hi".
        String messageRegex = "(?:~\\[(ID|CONF|READ):([0-9a-zA-Z]+)\\])?(?:(\\{.*\\}))?(.*)";
        // Every part is optional, so find() succeeds on any body, including "".
        messagePattern  = Pattern.compile(messageRegex, Pattern.DOTALL);
    }




    @Override
    public boolean accepts(JSONObject json, boolean groupal) {
        return "m".equals(json.optString("s"));
    }

    @Override
    public EventData createEventData(JSONObject json, boolean groupal) {
        final EventData eventData = new MessageEventData();
        // attach common fields
        this.fillCommonFields(eventData, json);
        eventData.type = 3;
        eventData.confId = json.optString("mid");
        String ms = json.optString("ms");
        // Without "mid": incoming with ms "s" is state 0 and new, other incoming is state 2,
        // direction 0 is state 3.
        if (TextUtils.isEmpty(json.optString("mid"))) {
            if (eventData.direction == 1) {
                if (ms.equals("s")) {
                    eventData.state = 0;
                    eventData.newFlag = 1;
                } else {
                    eventData.state = 2;
                }
            } else if (eventData.direction == 0) {
                eventData.state = 3;
            }
        } else {
            // With "mid": ms "s"/"d"/"r" map to the states below; any other ms leaves state
            // unchanged.
            if (eventData.direction == 1) {
                switch (ms) {
                    case "s":
                        eventData.state = 0;
                        eventData.newFlag = 1;
                        eventData.dirty = 1;
                        break;
                    case "d":
                        eventData.state = 1;
                        eventData.newFlag = 1;
                        break;
                    case "r":
                        eventData.state = 2;
                        eventData.newFlag = 0;
                        break;
                }
            } else if (eventData.direction == 0) {
                switch (ms) {
                    case "s":
                        eventData.state = 1;
                        break;
                    case "d":
                        eventData.state = 2;
                        break;
                    case "r":
                        eventData.state = 3;
                        break;
                }
            }
        }

        String body = json.optString("mb");
        // Command bodies get subType -1 and skip parseBody, so no thread or data1 is set.
        if(body.startsWith("SIPLINK_COMMAND")){
            eventData.subType = -1;
        }else{
            parseBody(eventData, body,null,groupal);
        }

        return eventData;
    }

    @Override
    public String parseBody(EventData eventData, String body, SipUri from, boolean group) {
        if (null != from) {
            // createEventData passes null, so the sender is set only by other callers.
            eventData.setFromSipUri(from);
        }
        // The contact lookup runs before the body tag can override direction.
        final Contact contact = ((ContactsDao) StringUtil.provider).getContactForEvent(eventData, true);
        if (contact != null) {
            eventData.setDisplayName(contact.name);
            if (!eventData.paid) {
                eventData.setNumber(contact.getDefaultPhone().getNumber());
                // When there are at least two visible phones, the second one is used as the extension.
                if (contact.getVisiblePhoneList().size() > 1) {
                    eventData.setExtension(contact.getVisiblePhoneList().get(1).getNumber());
                }
            }
            final ThreadData thread = ThreadData.fromContact(eventData, contact);
            thread.allowedOperation = ThreadData.Operation.ONLY_INSERT; //message can only add thread
            eventData.thread = thread;
        } else {
            ThreadData threadData = new ThreadData(eventData, eventData.getDisplayName());
            threadData.allowedOperation = ThreadData.Operation.ONLY_INSERT; //message can only add thread
            eventData.thread = threadData;
        }

        // Plain messages are subType 0, overriding any earlier value.
        eventData.subType = 0;

        final Matcher matcher = messagePattern.matcher(body);

        // A tag overrides the direction and state from createEventData: ID → 1/0, CONF → 0/2, READ
        // → 0/3.
        if (matcher.find()) {
            String comm = matcher.group(1);
            if ("ID".equals(comm)) {
                eventData.direction = 1;
                eventData.state = 0;
            } else if ("CONF".equals(comm)) {
                eventData.direction = 0;
                eventData.state = 2;
            } else if ("READ".equals(comm)) {
                eventData.direction = 0;
                eventData.state = 3;
            }
            if (matcher.group(2) != null) {
                eventData.confId = matcher.group(2);
            }

            // data1 keeps only the text after the tag and metadata.
            eventData.extraData.put("data1", matcher.group(4));

            // A null group 3 becomes "", so the concatenation below never includes "null".
            final String metadataJson = !TextUtils.isEmpty(matcher.group(3)) ? matcher.group(3) : "";
            if (!TextUtils.isEmpty(metadataJson)) {
                final String text = extractReplayText(metadataJson);
                if (!TextUtils.isEmpty(text)) {
                    eventData.originalSource = text;
                }
            }
            // Drops only the command tag, e.g. "~[ID:7]{..}hi" → "{..}hi".
            return metadataJson + matcher.group(4);
        }

        eventData.extraData.put("data1", body);
        return body;

    }

    @Override
    public boolean acceptsBody(String body, boolean groupal) {
        // Accepts every body, so attachment parsers must be tried first.
        return true;
    }


}
