package app.core.features.did;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.did.ui.AreaOffer;
import app.did.ui.DidEventListener;
import app.did.ui.DidOffer;
import app.did.ui.PhoneNumber;
import app.http.request.AuthFastPostHttp;
import common.util.log.Logger;
import unique.packagename.VippieApplication;

/**
 * Talks to /did.ashx on web_server_url for the virtual numbers (DIDs) of the account: method "m"
 * plus JSON parameters "pm", sent with the account's credentials. Requests run one at a time on a
 * worker thread and report to the listener.
 */
public class DidLoader {

	public static final String PATH = "/did.ashx";
	public static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public final Context context;
	public final DidEventListener listener;

	public DidLoader(Context context, DidEventListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Loads the user's numbers.
	 */
	public void load() {
		loadNumbers();
	}

	/**
	 * Loads the user's numbers again, e.g. when the screen comes back.
	 */
	public void refresh() {
		loadNumbers();
	}

	/**
	 * Loads the offers for sale, for the buy section.
	 */
	public void reload() {
		submit("getOffers", null, new ReplyHandler() {
			@Override
			public void handle(String reply) throws JSONException {
				listener.onOffersLoaded(parseOffers(reply));
			}
		});
	}

	public void loadNumbers() {
		submit("getNumbers", null, new ReplyHandler() {
			@Override
			public void handle(String reply) throws JSONException {
				listener.onNumbersLoaded(parseNumbers(reply));
			}
		});
	}

	/**
	 * Loads the areas where the offer has numbers.
	 */
	public void pickNumber(DidOffer offer) {
		submit("getAreas", params("id", offer.id), new ReplyHandler() {
			@Override
			public void handle(String reply) throws JSONException {
				ArrayList<AreaOffer> areas = new ArrayList<AreaOffer>();
				JSONArray array = new JSONArray(reply);
				for (int i = 0; i < array.length(); i++) {
					areas.add(new AreaOffer(array.getJSONObject(i)));
				}
				listener.onAreasLoaded(areas);
			}
		});
	}

	/**
	 * Buys a number of the offer in the area. Reply 442: not enough credit.
	 */
	public void order(DidOffer offer, AreaOffer area) {
		JSONObject pm = params("id", offer.id);
		try {
			pm.put("ac", String.valueOf(area.areaCode));
		} catch (JSONException e) {
			Logger.ErrorLogger.error(e);
		}
		submit("order", pm, new ReplyHandler() {
			@Override
			public void handle(String reply) throws JSONException {
				if ("442".equals(reply)) {
					listener.onInsufficientFunds();
				} else {
					listener.onNumberBought(new PhoneNumber(new JSONObject(reply)));
				}
			}
		});
	}

	/**
	 * With remove, the number is given up (reply 200); without, the user keeps it and the list is
	 * only read again.
	 */
	public void removeNumber(final String number, boolean remove) {
		if (!remove) {
			loadNumbers();
			return;
		}
		submit("remove", params("pn", number), new ReplyHandler() {
			@Override
			public void handle(String reply) {
				if ("200".equals(reply)) {
					listener.onNumberRemoved(number);
				} else {
					listener.onUnknownError();
				}
			}
		});
	}

	public static ArrayList<PhoneNumber> parseNumbers(String reply) throws JSONException {
		ArrayList<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
		JSONArray array = new JSONArray(reply);
		for (int i = 0; i < array.length(); i++) {
			numbers.add(new PhoneNumber(array.getJSONObject(i)));
		}
		return numbers;
	}

	/**
	 * Groups the offers by country code ("co"), in reply order within a country.
	 */
	public static TreeMap<String, DidOffer[]> parseOffers(String reply) throws JSONException {
		TreeMap<String, ArrayList<DidOffer>> byCountry = new TreeMap<String, ArrayList<DidOffer>>();
		JSONArray array = new JSONArray(reply);
		for (int i = 0; i < array.length(); i++) {
			DidOffer offer = new DidOffer(array.getJSONObject(i));
			if (TextUtils.isEmpty(offer.countryName)) {
				continue;
			}
			ArrayList<DidOffer> list = byCountry.get(offer.countryName);
			if (list == null) {
				list = new ArrayList<DidOffer>();
				byCountry.put(offer.countryName, list);
			}
			list.add(offer);
		}
		TreeMap<String, DidOffer[]> offers = new TreeMap<String, DidOffer[]>();
		for (String country : byCountry.keySet()) {
			ArrayList<DidOffer> list = byCountry.get(country);
			offers.put(country, list.toArray(new DidOffer[list.size()]));
		}
		return offers;
	}

	interface ReplyHandler {
		void handle(String reply) throws JSONException;
	}

	static JSONObject params(String key, Object value) {
		JSONObject pm = new JSONObject();
		try {
			pm.put(key, value);
		} catch (JSONException e) {
			Logger.ErrorLogger.error(e);
		}
		return pm;
	}

	/**
	 * No reply is a communication error, an unreadable one an unknown error.
	 */
	public void submit(final String method, final JSONObject pm, final ReplyHandler handler) {
		listener.showProgress();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String reply = post(method, pm);
					if (TextUtils.isEmpty(reply)) {
						listener.onCommunicationError();
					} else {
						handler.handle(reply.trim());
					}
				} catch (JSONException e) {
					Logger.ErrorLogger.error("DidLoader: reply to " + method + " not understood", e);
					listener.onUnknownError();
				} catch (Exception e) {
					Logger.ErrorLogger.error("DidLoader: " + method + " failed", e);
					listener.onCommunicationError();
				} finally {
					listener.hideProgress();
				}
			}
		});
	}

	/**
	 * Blocking. Returns the reply text, "" when there is none.
	 */
	public String post(String method, JSONObject pm) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("m", method));
		if (pm != null) {
			params.add(new BasicNameValuePair("pm", pm.toString()));
		}
		return new AuthFastPostHttp().postForResponse(params, VippieApplication.getAppState().buildUrl(PATH), null).body;
	}
}
