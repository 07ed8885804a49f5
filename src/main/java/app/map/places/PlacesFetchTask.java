/*
 * Fetches a places search result over HTTP in the background, turns its JSON into Place objects on
 * the main thread, and hands the list to the callback. The caller supplies the complete request
 * URL; mapsApiUrl only reads the configured base address. A failed request or an unparseable body
 * ends as an empty list, not an error.
 */
package app.map.places;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class PlacesFetchTask extends AsyncTask<Void, Void, String> {

	public final PlacesCallback callback;
	public final String requestUrl;

	public PlacesFetchTask(String requestUrl, PlacesCallback callback) {
		this.requestUrl = requestUrl;
		this.callback = callback;
	}

	/**
	 * Base address of the places search and the static map images, from the maps_api_url setting,
	 * e.g. "https://maps.googleapis.com".
	 */
	public static String mapsApiUrl() {
		return ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).store.settings.get("maps_api_url").value;
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public String doInBackground(Void... params) {
		// The response stays empty if the request throws, so onPostExecute then gets "" rather
		// than null.
		String response = "";

		StringBuffer sb = new StringBuffer(requestUrl);
		HttpClient client = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(sb.toString());

		try {
			HttpResponse httpResponse = client.execute(getRequest);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream inputStream = httpEntity.getContent();
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			ByteArrayBuffer baf = new ByteArrayBuffer(20);

			int current = 0;
			// Copies the body one byte at a time into a growing buffer; the initial capacity of 20
			// only sets where growth starts.
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			bis.close();

			// The bytes are decoded with the platform default charset.
			response = new String(baf.toByteArray());
		} catch (Exception e) {
			Logger.ErrorLogger.error(e);
		} finally {
			// The client is shut down in every case, releasing its connection whether or not the
			// read succeeded.
			client.getConnectionManager().shutdown();
		}
		response = response.trim();

		Logger.ErrorLogger.info("PlacesWebApiHelper FetchPlacesForLocationAsyncTask doInBackground() requestUrl: " + requestUrl);
		Logger.ErrorLogger.info("PlacesWebApiHelper FetchPlacesForLocationAsyncTask doInBackground() response: " + response);

		return response;
	}

	@Override
	public void onPostExecute(String result) {
		// doInBackground never returns null, so this branch always runs; an empty body fails to
		// parse and yields an empty list.
		if (result != null) {
			List<Place> places = new ArrayList<Place>();
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.has("results")) {
					JSONArray jsonArray = jsonObject.getJSONArray("results");
					for (int i = 0; i < jsonArray.length(); i++) {
						Place place = new Place();
						JSONObject jsonPlace = jsonArray.getJSONObject(i);
						// An entry without "name" is skipped.
						if (jsonPlace.has("name")) {
							// getString throws when "place_id" is absent, and a missing "geometry"
							// makes the following lines throw. Either case sends the whole result
							// to the catch, which drops every place parsed so far.
							place.placeId = jsonPlace.getString("place_id");
							place.name = jsonPlace.optString("name");
							place.setUrl(jsonPlace.optString("url"));
							place.vicinity = jsonPlace.optString("vicinity");
							place.iconUrl = jsonPlace.optString("icon");

							JSONObject geometry = jsonPlace.optJSONObject("geometry");
							JSONObject jsonLocation = geometry.getJSONObject("location");
							LatLng latLng = new LatLng(jsonLocation.optDouble("lat"), jsonLocation.optDouble("lng"));
							place.location = latLng;
							places.add(place);
						}
					}
				}
			} catch (Exception e) {
				Logger.ErrorLogger.error(e);
				// Partial results are discarded, so the callback gets either all parsed places or
				// none.
				places = new ArrayList<Place>();
			}
			Logger.ErrorLogger.info("PlacesWebApiHelper FetchPlacesForLocationAsyncTask onPostExecute() places size: " + places.size());
			if (callback != null) {
				callback.onPlacesLoaded(places);
			}
		}
	}

}
