package app.rate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.balance.ServiceRegistry;
import app.http.request.FastPostHttp;
import app.money.FormattedAmount;
import common.util.log.Logger;
import unique.packagename.VippieApplication;

/**
 * Looks up the call and SMS rate of one destination (a prefix, or "int" followed by a number) with
 * /rates.ashx, as RatesLoader does for a whole country, and hands the result to every listener.
 */
public class RateService {

	/**
	 * Receives the rate of each requested destination, on the main thread.
	 */
	public interface RateListener {
		void onRateReceived(RateInfo info);
	}

	/**
	 * The rate of one destination. Fields the reply lacks are "".
	 */
	public static class RateInfo {
		/**
		 * The destination as requested, e.g. "int4412345".
		 */
		public final String number;
		/**
		 * The destination's name from the reply, e.g. "United Kingdom".
		 */
		public final String destination;
		/**
		 * The call rate per minute and the SMS rate, as the server sends them, e.g. "0.015".
		 */
		public final String rate;
		public final String smsRate;
		/**
		 * How many minutes the current balance pays for at this rate, e.g. "200 min"; "" when
		 * unknown.
		 */
		public final String duration;

		public RateInfo(String number, String destination, String rate, String smsRate, String duration) {
			this.number = number;
			this.destination = destination;
			this.rate = rate;
			this.smsRate = smsRate;
			this.duration = duration;
		}
	}

	public final List<RateListener> listeners = new CopyOnWriteArrayList<RateListener>();
	public final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void addListener(RateListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(RateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns at once; the request runs on its own thread. A reply without rates still reaches the
	 * listeners, with empty fields, so they can stop waiting; no reply at all reaches nobody.
	 */
	public void requestRates(Context context, final String user, final String password, final String destination) {
		new Thread("rates") {
			@Override
			public void run() {
				final RateInfo info = parseRates(destination, fetchRates(user, password, destination));
				if (info != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							for (RateListener listener : listeners) {
								listener.onRateReceived(info);
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Blocking. Returns null when the server cannot be reached.
	 */
	public String fetchRates(String user, String password, String destination) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("cc", destination));
		params.add(new BasicNameValuePair("l", user));
		params.add(new BasicNameValuePair("p", password));
		try {
			FastPostHttp.FullResponse response = new FastPostHttp().postForResponse(params,
					VippieApplication.getAppState().buildUrl("/rates.ashx"), null);
			return response.statusCode == 200 ? response.body : null;
		} catch (Exception e) {
			Logger.ErrorLogger.error("Error getting rate of " + destination, e);
			return null;
		}
	}

	/**
	 * Reads the first call rate ("cr") and SMS rate ("sr") of a reply such as
	 * {"cr":[{"d":"United Kingdom","r":"0.015"}],"sr":[{"d":"United Kingdom","r":"0.040"}]}.
	 */
	public static RateInfo parseRates(String destination, String response) {
		if (response == null) {
			return null;
		}
		String name = "";
		String rate = "";
		String smsRate = "";
		try {
			JSONObject json = new JSONObject(response);
			JSONArray callRates = json.optJSONArray("cr");
			if (callRates != null && callRates.length() > 0) {
				name = callRates.getJSONObject(0).optString("d");
				rate = callRates.getJSONObject(0).optString("r");
			}
			JSONArray smsRates = json.optJSONArray("sr");
			if (smsRates != null && smsRates.length() > 0) {
				if (name.length() == 0) {
					name = smsRates.getJSONObject(0).optString("d");
				}
				smsRate = smsRates.getJSONObject(0).optString("r");
			}
		} catch (JSONException e) {
			Logger.ErrorLogger.debug("RateService: rates reply not understood: " + response);
		}
		return new RateInfo(destination, name, rate, smsRate, minutesFor(rate));
	}

	/**
	 * Minutes the known balance pays for at the given rate per minute, e.g. "$2.00" at "0.010"
	 * gives "200 min".
	 */
	public static String minutesFor(String rate) {
		try {
			ServiceRegistry registry = (ServiceRegistry) VippieApplication.getRegistry();
			FormattedAmount balance = registry.balanceHandler == null ? null : registry.balanceHandler.getBalanceState();
			if (balance == null || rate.length() == 0) {
				return "";
			}
			double perMinute = Double.parseDouble(rate);
			double amount = Double.parseDouble(balance.value.replaceAll("[^0-9.\\-]", ""));
			if (perMinute <= 0) {
				return "";
			}
			return (long) Math.floor(Math.max(0, amount) / perMinute) + " min";
		} catch (RuntimeException e) {
			return "";
		}
	}
}
