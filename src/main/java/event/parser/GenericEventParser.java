package event.parser;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.VoicemailEventData;

/**
 * Last of the extra providers: takes every entry the other parsers left. Voicemails ("s" "v")
 * become VoicemailEventData rows, type 2, with the length in seconds in data1 and the id in data2;
 * any other kind gets subtype -1, so the download drops it.
 */
public class GenericEventParser extends EventDataParser {

    @Override
    public boolean accepts(JSONObject json, boolean groupal) {
        return true;
    }

    @Override
    public EventData createEventData(JSONObject json, boolean groupal) {
        if (!"v".equals(json.optString("s"))) {
            final EventData eventData = super.createEventData(json, groupal);
            eventData.subType = -1;
            return eventData;
        }
        final EventData eventData = fillCommonFields(new VoicemailEventData(), json);
        eventData.type = 2;
        eventData.subType = 0;
        eventData.direction = 1;
        eventData.newFlag = json.optInt("new");
        eventData.extraData.put("data1", Integer.toString(json.optInt("cd")));
        eventData.extraData.put("data2", Integer.toString(json.optInt("id")));
        return eventData;
    }
}
