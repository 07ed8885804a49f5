package event.parser;

import com.jalvatra.sip.SipUri;

import unique.packagename.events.data.EventData;

/**
 * Adds matching on the message body; parseBody fills eventData and returns the body.
 */
public interface AttachmentBodyParser extends EventParser {
    boolean acceptsBody( String body, boolean groupal );
    String parseBody( EventData eventData,  String body, SipUri from, boolean groupal );
}
