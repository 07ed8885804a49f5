package event.parser;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

/**
 * accepts picks the parser for an event JSON; createEventData builds its EventData.
 */
public interface EventParser {
    boolean accepts(JSONObject json, boolean groupal);
    EventData createEventData(final JSONObject json, final boolean groupal);

}
