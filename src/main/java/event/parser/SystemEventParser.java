package event.parser;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

/**
 * Handles events whose "s" is "s".
 */
public class SystemEventParser extends EventDataParser {
	@Override
	public boolean accepts(JSONObject json, boolean groupal) {
		return json.optString("s").equals("s");
	}
	
	@Override
	public EventData createEventData(JSONObject json, boolean groupal) {
		// fillCommonFields is not called, so only sourceId and data1 are set and the other fields
		// keep their defaults.
		final EventData eventData = new EventData();
		eventData.sourceId = json.optInt("id");
		String mb = json.optString("mb");
		eventData.extraData.put("data1", mb);
		eventData.type = -1;
		return eventData;
	}

}
