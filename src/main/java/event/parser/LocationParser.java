package event.parser;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;

public class LocationParser extends EventDataParser implements AttachmentBodyParser {

    public static final Pattern locationPattern;
    static {
        // Group 1 = Base64 payload between the quotes, group 2 = optional {...} metadata; DOTALL
        // lets both span lines.
        String locationRegex = "~\\[LOC\\sJ:\\'(.*)\\'\\](?:(\\{.*\\}))?";
        locationPattern = Pattern.compile(locationRegex, Pattern.DOTALL);
    }

    @Override
    public boolean accepts(JSONObject json, boolean groupal) {
        return acceptsBody(json.optString("mb"), groupal);
    }

    @Override
    public boolean acceptsBody(String body, boolean groupal) {
        final Matcher matcher = locationPattern.matcher(body);
        // matches() rejects bodies with anything after the tag or metadata.
        return matcher.matches();
    }

    @Override
    public String parseBody(EventData eventData, String body, SipUri from, boolean group) {
        // subType is set before decoding, so a bad payload still leaves subType 1.
        eventData.subType = 1;
        final Matcher matcher = locationPattern.matcher(body);
        if(matcher.find()) {
            try {
                // the location is a Base64-encoded JSON array
                final JSONArray jsonArray = new JSONArray(new String(Base64.decode(matcher.group(1), Base64.NO_WRAP)));

                for(int i=0; i<jsonArray.length();i++) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // An entry with "z" carries only the zipcode; any other entry carries the
                    // place, and later entries overwrite earlier values.
                    if(jsonObject.has("z")) {
                        String zipcode = jsonObject.getString("z");
                        eventData.extraData.put("data3", zipcode);
                    }
                    else {
                        if(jsonObject.has("d")) {
                            String streetNumber = jsonObject.getString("d");
                            eventData.extraData.put("data4", streetNumber );
                        }
                        String longitude = jsonObject.optString("lo");
                        eventData.extraData.put("data1", longitude);
                        // Unlike the opt* reads, a missing "la" throws and is caught below,
                        // skipping the remaining fields of this entry and any later entries.
                        String latitude = jsonObject.getString("la");
                        eventData.extraData.put("data2", latitude);
                        String name = jsonObject.optString("n");
                        eventData.extraData.put("data5", name);
                        String url = jsonObject.optString("u");
                        eventData.extraData.put("data6", url);
                        String address = jsonObject.optString("a");
                        eventData.extraData.put("data7", address);
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.e("LocationEventData", "", e);
            }
            // A separate try, so a broken location payload still lets the reply text through.
            try {

                final String metadataJson = matcher.group(2);
                if (!TextUtils.isEmpty(metadataJson) ) {
                    final String text = extractReplayText(metadataJson);
                    if (!TextUtils.isEmpty(text)) {
                        eventData.originalSource = text;
                    }
                }
            } catch (NumberFormatException e) {
                Log.e("ImageAttachmentParser","AttachmentManager error parsing attachments", e);
            }
        }
            return body;
    }
}
