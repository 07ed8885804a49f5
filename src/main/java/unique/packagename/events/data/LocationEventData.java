package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipFormattedUri;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

import app.map.places.LocationReceiver;
import app.map.places.PlacesFetchTask;
import app.util.StringBuilders;

import event.parser.LocationParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract;

/**
 * Location event (subtype 1), filled as LocationParser fills it: data1 longitude, data2 latitude,
 * data3 zoom, data4 title, data5 place name, data6 place url, data7 address.
 */
public class LocationEventData extends EventData {

	public LocationEventData() {
	}

	public LocationEventData(Cursor cursor) {
		super(cursor);
	}

	public LocationEventData(EventData eventData) {
		super(eventData);
	}

	public LocationEventData(SipFormattedUri uri, long timestamp, int direction) {
		super(uri, timestamp, direction);
		setDisplayName(uri.displayName);
		type = 3;
	}

	/**
	 * body is the "~[LOC J:'base64']" tag that LocationReceiver.encodeLocationArray builds.
	 */
	public static LocationEventData create(SipFormattedUri uri, String body) {
		LocationEventData data = new LocationEventData(uri, StringBuilders.now(), 0);
		data.confId = UUID.randomUUID().toString().substring(2, 8);
		new LocationParser().parseBody(data, body, null, false);
		return data;
	}

	@Override
	public Uri getContentUri() {
		return EventsContract.Location2.locationUri;
	}

	@Override
	public EventData createEmpty() {
		return new LocationEventData();
	}

	public double getLatitude() {
		return Double.parseDouble(getData("data2"));
	}

	public double getLongitude() {
		return Double.parseDouble(getData("data1"));
	}

	public String getLocationTitle() {
		return getData("data4");
	}

	public String getNumber() {
		return number;
	}

	/** Static map image of the point, w x h pixels, at the stored zoom (15 when none). */
	public String getMapThumbnailUrl(double latitude, double longitude, int width, int height) {
		String zoom = getData("data3");
		int zoomLevel = TextUtils.isEmpty(zoom) ? 15 : (int) Double.parseDouble(zoom);
		// The base comes from the maps_api_url setting, as for the places search.
		return String.format(Locale.US, PlacesFetchTask.mapsApiUrl() + "/maps/api/staticmap?center=%1$s,%2$s&zoom=%3$d"
				+ "&size=%4$dx%5$d&markers=%1$s,%2$s&key=%6$s", latitude, longitude, zoomLevel, width, height,
			"YOUR_GOOGLE_MAPS_API_KEY");
	}

	/** The location tag rebuilt from the stored fields, in the form LocationParser reads. */
	@Override
	public String getBody() {
		try {
			JSONObject place = new JSONObject();
			place.put("la", getData("data2"));
			place.put("lo", getData("data1"));
			place.put("d", getData("data4"));
			place.put("n", getData("data5"));
			place.put("u", getData("data6"));
			place.put("a", getData("data7"));
			JSONArray array = new JSONArray().put(place);
			if (!TextUtils.isEmpty(getData("data3"))) {
				array.put(new JSONObject().put("z", getData("data3")));
			}
			return LocationReceiver.encodeLocationArray(array);
		} catch (JSONException | UnsupportedEncodingException e) {
			Log.e("LocationEventData", "", e);
			return "";
		}
	}
}
