package app.map.places;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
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

import common.util.log.Logger;
import unique.packagename.VippieApplication;

/**
 * Registers itself for the LocationReceived broadcast when constructed and passes each Location to
 * every listener. Call stop() to unregister it.
 */
public class LocationReceiver extends BroadcastReceiver {
	public static final String ACTION_LOCATION_RECEIVED = "unique.packagename.geolocation.LocationReceived";
	public PendingIntent pendingIntent;
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Message 0 stops the updates tied to pendingIntent. The removal runs on the looper of
			// the thread that built the handler.
			if (msg.what == 0 && pendingIntent != null) {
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
		IntentFilter filter = new IntentFilter(ACTION_LOCATION_RECEIVED);
		// The fixes come through this app's own PendingIntent, so the receiver need not be exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			VippieApplication.appContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			VippieApplication.appContext.registerReceiver(this, filter);
		}
	}

	/**
	 * Asks the location manager for one fix that fits the criteria; it arrives as a broadcast of
	 * this receiver's own action with the fix in the "location" extra. The PendingIntent is mutable
	 * because the system adds that extra, and explicit (this package) as mutable ones must be.
	 */
	public void requestSingleUpdate() {
		Context context = VippieApplication.appContext;
		if (pendingIntent == null) {
			Intent intent = new Intent(ACTION_LOCATION_RECEIVED).setPackage(context.getPackageName());
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		}
		try {
			locationManager.requestSingleUpdate(criteria, pendingIntent);
		} catch (SecurityException | IllegalArgumentException e) {
			// no location permission, or no enabled provider fits the criteria
			Logger.ErrorLogger.error("Geolocation request failed", e);
		}
	}

	public void stop() {
		handler.sendEmptyMessage(0);
		listeners.clear();
		tags.clear();
		VippieApplication.appContext.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context arg0, Intent intent) {
		Location location = (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
		// The same intent also tells of providers switched on or off; only fixes go to listeners.
		if (location == null) {
			return;
		}
		// Dropping any queued stop before posting a new one leaves exactly one pending stop, so
		// updates end after the first received fix.
		handler.removeMessages(0);
		handler.sendEmptyMessage(0);
		Logger.ErrorLogger.info("Geolocation onLocationReceived:" + location);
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
			Logger.ErrorLogger.info("LocationMessage in JSON FORAMT = " + json.toString());

			return json;
		} catch (JSONException e) {
			Logger.ErrorLogger.error("Error when creatin JSONArray from location markers", e);
		}
		return null;

	}

}
