package event.parser;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.text.ParseException;

import app.events.json.AttachmentMetadata;
import app.util3.AppConfig;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.json.MetadataReplay;

/**
 * Shared base: fills the fields every event JSON carries and parses attachment metadata.
 */
public abstract class EventDataParser implements EventParser {

	/**
	 * Missing keys come through opt* as 0 or "", never as an exception.
	 */
	public EventData fillCommonFields(final EventData eventData, final JSONObject json){
        eventData.sourceId = json.optInt("id");
        eventData.setNumber(json.optString("rs"));
        eventData.direction = directionOf(json.optString("sb"));
        // paid is true unless "sn" is exactly "on"; a missing "sn" counts as paid.
        eventData.paid = !"on".equals(json.optString("sn"));
        long timestamp = 0;
		try {
			// A missing "sdt" yields "", which fails to parse and leaves timestamp at 0.
			timestamp = AppConfig.utcTimestampFormat.parse(json.optString("sdt")).getTime();
		} catch (ParseException e) {
			// timestamp stays 0 when sdt cannot be parsed
		}
        eventData.timestamp = timestamp;
        eventData.starFlag = json.optInt("fs");
        eventData.deletedFlag = json.optInt("fd");
        
		// "dn" is used only when the event allows a remote display name.
		if (eventData.usesRemoteDisplayName()) {
			eventData.setDisplayName(json.optString("dn"));
		}
		
        final String extension = json.optString("ext");
        // An empty "ext" keeps any extension already set.
        if(!TextUtils.isEmpty(extension)){
            eventData.setExtension(extension);
        }
        return eventData;
    }
	
	public EventData createEventData(final JSONObject json, final boolean groupal){
		final EventData eventData = new EventData();;
		return this.fillCommonFields(eventData, json);
	}
    
    public int directionOf(final String sb) {
        // Only the exact string "in" gives 1; anything else, including "", gives 0.
        return "in".equals(sb) ? 1 : 0;
    }

    /**
     * Returns null for null input or malformed JSON.
     */
    public AttachmentMetadata parseMetadata(final String jsonMetadata) {
        final Gson gson = new GsonBuilder().create();
        if(jsonMetadata == null) return null;
        try {
            return gson.fromJson(jsonMetadata, AttachmentMetadata.class);
        } catch(JsonSyntaxException e) {
            Log.e("EventDataParser", "parseMetadataJson cannot parse json from:" + jsonMetadata + " exception:" + e.getMessage());
            return null;
        }
    }

    /**
     * Returns "" for null input, malformed JSON or no replyTo; may return null when replyTo has no
     * text.
     */
    public String extractReplayText(final String jsonMetadata){
        final Gson gson = new GsonBuilder().create();
        if(jsonMetadata == null) return "";
        String result = "";
        try{
            final AttachmentMetadata metadata = gson.fromJson(jsonMetadata, AttachmentMetadata.class);
            if(metadata != null){
                MetadataReplay metadataReplay = metadata.replyTo;
                if(metadataReplay != null){
                    result = metadataReplay.confId;
                }
            }
        }catch(JsonSyntaxException e){
            // malformed metadata yields an empty text
        }
        return result;
    }
}
