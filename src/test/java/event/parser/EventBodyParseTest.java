/*
 * Exercises how incoming events become typed event objects. Server history entries go through
 * EventsDownloadRequest.parseResponse into an index keyed by id. SIP message bodies go through
 * MessageParser and FileAttachmentParser, which read leading tags carrying a conversation id,
 * receipts, reply metadata and file metadata. EventFactoryRegistry picks a factory either by type
 * and subtype or by body. Each test builds its input inline, so the expected strings show the wire
 * forms the parsers accept.
 */
package event.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.jalvatra.sip.SipUri;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.events.groupchat.EventFactoryRegistry;
import app.events.groupchat.GroupChatEventFactory;
import app.events.groupchat.ImageEventFactory;
import app.events.groupchat.LocationEventFactory;
import app.events.groupchat.VoicemailEventFactory;
import app.events.sync2.EventIndex;
import app.events.sync2.EventsDownloadRequest;
import unique.packagename.TestSupport;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.VoicemailEventData;

/** Job 14.6: server history entries and SIP bodies become typed events; tags; factory choice. */
@RunWith(RobolectricTestRunner.class)
public class EventBodyParseTest {

    /**
     * Builds one history entry with the same remote number, "ms" value and timestamp every time;
     * only id, "s", "sb" and "mb" vary between entries.
     */
    static JSONObject entry(int id, String s, String sb, String mb) throws Exception {
        return new JSONObject().put("id", id).put("s", s).put("rs", "48500100200").put("sb", sb).put("ms", "s")
                .put("sdt", "2026-01-02T03:04:05").put("mb", mb);
    }

    @Test
    public void historyEntriesBecomeTypedEventsBySubtype() throws Exception {
        // The location tag carries its JSON list Base64-encoded without line wrapping. The parsed
        // latitude must come out as 52.23 and the name as Home.
        String loc = Base64.encodeToString("[{\"lo\":\"21.01\",\"la\":\"52.23\",\"n\":\"Home\"}]".getBytes(), Base64.NO_WRAP);
        JSONArray list = new JSONArray()
                .put(entry(1, "m", "in", "hello"))
                .put(entry(2, "m", "in", "~[ATT RID:'a1b2' type:'0' ext:'.jpg']"))
                .put(entry(3, "m", "out", "~[LOC J:'" + loc + "']"))
                .put(entry(4, "v", "in", "").put("cd", 42).put("new", 1))
                .put(entry(5, "x", "in", "unknown kind"));
        Map<String, String> headers = new HashMap<>();
        // The total in "records 0-4/5" comes back as the first parsed value, "5".
        headers.put("Content-Range", "records 0-4/5");
        EventsDownloadRequest request = new EventsDownloadRequest(RuntimeEnvironment.getApplication(), false);
        EventIndex index = request.parseResponse(list.toString(), headers).getData();
        assertEquals("5", request.parseResponse(list.toString(), headers).getValues()[0]);

        EventData text = index.byId.get(1);
        assertTrue(text instanceof MessageEventData);
        // A plain "m" entry with "in" becomes a message with subtype 0, direction 1 and the new
        // flag set, with its body in data1.
        assertEquals(3, text.getType());
        assertEquals(0, text.subType);
        assertEquals("hello", text.getData("data1"));
        assertEquals(1, text.direction);
        assertTrue(text.isNew());

        EventData image = index.byId.get(2);
        assertTrue(image instanceof ImageAttachmentEventData);
        // An ATT tag with type '0' yields an image attachment of subtype 2, whose attachment id is
        // the RID value.
        assertEquals(2, image.subType);
        assertEquals("a1b2", ((ImageAttachmentEventData) image).getAttachmentId());

        EventData location = index.byId.get(3);
        assertTrue(location instanceof LocationEventData);
        // A LOC tag yields subtype 1, and the name from the decoded JSON lands in data5.
        assertEquals(1, location.subType);
        assertEquals(52.23, ((LocationEventData) location).getLatitude(), 1e-9);
        assertEquals("Home", location.getData("data5"));

        EventData voicemail = index.byId.get(4);
        assertTrue(voicemail instanceof VoicemailEventData);
        assertEquals(2, voicemail.getType());
        // A "v" entry becomes a voicemail of type 2, and its "cd" value of 42 is kept as the
        // string "42" in data1.
        assertEquals("42", voicemail.getData("data1"));

        // an unknown kind has no subtype and is dropped
        assertNull(index.byId.get(5));
    }

    @Test
    public void sipBodyTagsSetDirectionStateAndReply() throws Exception {
        TestSupport.signIn();
        MessageParser parser = new MessageParser();
        // as PJSIPManager hands it the sender of the SIP MESSAGE
        SipUri peer = new SipUri("7000099", "127.0.0.1", null, null);
        // a reply as the sender writes it (PJSIPManager.sendMessage): tag, reply metadata, text
        EventData quoted = new MessageEventData();
        quoted.confId = "zz9";
        EventData reply = new MessageEventData();
        reply.replayEvent = quoted;
        EventData sent = new MessageEventData();
        // The body is the ID tag, then the reply JSON built from the quoted event, then the text.
        // Parsing must strip both prefixes and leave "see above", take ab12 as confId, and take
        // the quoted event's zz9 as originalSource.
        parser.parseBody(sent, "~[ID:ab12]" + reply.toReplayJson() + "see above", peer, false);
        assertEquals("ab12", sent.confId);
        assertEquals(1, sent.direction);
        assertEquals(0, sent.state);
        assertEquals("see above", sent.getData("data1"));
        assertEquals("zz9", sent.originalSource);

        EventData delivered = new MessageEventData();
        // A CONF tag for the same id sets direction 0 and state 2, and the READ tag below sets
        // state 3.
        parser.parseBody(delivered, "~[CONF:ab12]", peer, false);
        assertEquals(0, delivered.direction);
        assertEquals(2, delivered.state);
        EventData read = new MessageEventData();
        parser.parseBody(read, "~[READ:ab12]", peer, false);
        assertEquals(3, read.state);

        // a plain body keeps its text whole, tag-like text included
        EventData plain = new MessageEventData();
        parser.parseBody(plain, "price ~[5]", peer, false);
        assertEquals("price ~[5]", plain.getData("data1"));
        // Without a recognised tag, confId stays the empty string rather than null.
        assertEquals("", plain.confId);
    }

    @Test
    public void fileTagKeepsNameSizeAndMimeWhenTheNameHoldsABracket() {
        // as the sender writes it (PJSIPManager.sendMessage): tag with caption, then metadata
        FileEventData sent = new FileEventData();
        sent.putData("data1", "f1");
        sent.putData("data3", ".pdf");
        // The file name holds square brackets, which the parser must not mistake for the end of
        // the tag.
        sent.putData("data5", "scan [1].pdf");
        sent.putData("data6", "application/pdf");
        // The size is set as a numeric field but is read back through getData("size") as the
        // string "2048".
        sent.size = 2048;
        FileEventData got = new FileEventData();
        // getBody gives the tag with its caption, and toReplayJson's metadata follows it, the same
        // order a sender writes. The sender argument is null here.
        new FileAttachmentParser().parseBody(got, sent.getBody() + sent.toReplayJson(), null, false);
        assertEquals("f1", got.getData("data1"));
        assertEquals(".pdf", got.getData("data3"));
        assertEquals("scan [1].pdf", got.getData("data5"));
        assertEquals("2048", got.getData("size"));
        assertEquals("application/pdf", got.getData("data6"));
    }

    @Test
    public void factoryIsChosenByTypeAndSubtype() {
        // Type 3 with subtype 2 maps to images; type 4 maps to locations with subtype 1 and to
        // group chat with subtype 41; type 2 with subtype 0 maps to voicemail. Pairs with no
        // factory, such as 3 with 41 or 0 with 0, give null.
        assertTrue(EventFactoryRegistry.getFactory(3, 2) instanceof ImageEventFactory);
        assertTrue(EventFactoryRegistry.getFactory(4, 1) instanceof LocationEventFactory);
        assertTrue(EventFactoryRegistry.getFactory(4, 41) instanceof GroupChatEventFactory);
        assertTrue(EventFactoryRegistry.getFactory(2, 0) instanceof VoicemailEventFactory);
        assertNull(EventFactoryRegistry.getFactory(3, 41));
        assertNull(EventFactoryRegistry.getFactory(0, 0));
        // SIP bodies: a group tag goes to the group chat factory first, anything else to messages
        assertTrue(EventFactoryRegistry.getDefaultFactories().get(0).getHandler().acceptsBody("~[GC M:'MG' GID:5 MID:9]hi", false));
        // The first default factory rejects a plain body that carries no group tag.
        assertTrue(!EventFactoryRegistry.getDefaultFactories().get(0).getHandler().acceptsBody("hi", false));
    }
}
