package app.map.places;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.util.logging.Logger.ErrorLogger;
import unique.packagename.VippieApplication;

/**
 * Registers itself for the LocationReceived broadcast when constructed and passes each Location to
 * every listener. Call stop() to unregister it.
 */
public class LocationReceiver extends BroadcastReceiver {
	public PendingIntent pendingIntent;
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Message 0 stops the updates tied to pendingIntent. The removal runs on the looper of
			// the thread that built the handler.
			if (msg.what == 0) {
				locationManager.removeUpdates(pendingIntent);
			}
			return false;
		}
	});
	public LocationManager locationManager = (LocationManager) VippieApplication.appContext
			.getSystemService(Context.LOCATION_SERVICE);
	public LinkedList<LocationCallback> listeners = new LinkedList<LocationCallback>();

	public Criteria criteria = new Criteria();
	public CopyOnWriteArrayList<String> tags;

	public LocationReceiver() {
		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		tags = new CopyOnWriteArrayList<String>();
		VippieApplication.appContext.registerReceiver(this,
				new IntentFilter("unique.packagename.geolocation.LocationReceived"));
	}

	public void stop() {
		handler.sendEmptyMessage(0);
		listeners.clear();
		tags.clear();
		VippieApplication.appContext.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context arg0, Intent intent) {
		Location location = (Location) intent.getExtras().get("location");
		// Dropping any queued stop before posting a new one leaves exactly one pending stop, so
		// updates end after the first received fix.
		handler.removeMessages(0);
		handler.sendEmptyMessage(0);
		ErrorLogger.info("Geolocation onLocationReceived:" + location);
		if (listeners != null) {
			for (LocationCallback listener : listeners) {
				listener.onLocation(location);
			}
		}
	}

	/**
	 * Wraps the Base64 of the UTF-8 JSON, without line breaks, as ~[LOC J:'...']. For example, an
	 * empty array [] gives ~[LOC J:'W10='].
	 */
	public static String encodeLocationArray(JSONArray array) throws UnsupportedEncodingException {
		return "~[LOC J:'" + Base64.encodeToString(array.toString().getBytes("UTF-8"), Base64.NO_WRAP) + "']";
	}

	/**
	 * Builds one object per marker with la, lo and d, plus the shared u, n and a. A last object
	 * holds only z. An empty list yields just the zoom object, and null is returned on a JSON
	 * error.
	 */
	public static JSONArray buildLocationJson(List<MarkerData> markerDatas, float zoomLevel, String placeName,
			String placeUrl, String placeAddress) {
		JSONArray json = new JSONArray();
		JSONObject locObject;
		try {
			for (MarkerData data : markerDatas) {
				locObject = new JSONObject();
				locObject.put("la", data.latitude);
				locObject.put("lo", data.longitude);
				locObject.put("d", data.title);
				locObject.put("u", placeUrl);
				locObject.put("n", placeName);
				locObject.put("a", placeAddress);
				json.put(locObject);
			}
			locObject = new JSONObject();
			locObject.put("z", zoomLevel);
			json.put(locObject);
			ErrorLogger.info("LocationMessage in JSON FORAMT = " + json.toString());

			return json;
		} catch (JSONException e) {
			ErrorLogger.error("Error when creatin JSONArray from location markers", e);
		}
		return null;

	}

}
