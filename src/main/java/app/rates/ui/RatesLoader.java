/*
 * Fetches call and SMS rates for a country code on a background thread, parses the JSON reply into
 * RateLists and posts a RateListUpdater to the activity's handler. loadRates drives the sequence:
 * requestRates, then handleResponse, both on the same worker thread. The host field must hold a
 * RatesActivityHost before a load finishes, because handleResponse casts it.
 */
package app.rates.ui;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.request.FastPostHttp;
import app.money.CurrencyFormatter;
import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class RatesLoader {

	public Context context;
	public RatesHost host;
	/**
	 * Created with the constructing thread's Looper, so the failure toast runs on that thread
	 * rather than on the worker thread.
	 */
	public Handler handler = new Handler() {};
	
	public RatesLoader(Context context) {
		this.context = context;
	}
	
	public final String requestRates(String countryCode) {
		List<NameValuePair> params = new ArrayList(1);
		VippieApplication.getInstance();
		
		params.add(new BasicNameValuePair("cc", countryCode));
		params.add(new BasicNameValuePair("l", SettingsManagerImpl.getInstance().getUserName()));
		params.add(new BasicNameValuePair("p", SettingsManagerImpl.getInstance().getPassword()));	
		
		FastPostHttp fpHttp = new FastPostHttp();
		
		String rates = null;
		
		try {
			// Any failure, including building the request, is logged and leaves the result null.
			rates = fpHttp.postForResponse(params, VippieApplication.getAppState().buildUrl("/rates.ashx"), null).body;
		} catch(Exception e) {
			Logger.ErrorLogger.error("Error getting rates info ",e);
		}

		return rates;
	}
	
	public final void handleResponse(String response) {
		Logger.ErrorLogger.info("RatesActivity: ws response: " + response);	
		
		RateLists lists = new RateLists();
		
		// A null response still posts empty lists below, so the screen is cleared after the toast.
		if (response != null) {
			try {
				JSONObject res = new JSONObject(response);
				
				if(res.has("cr")) {
					JSONArray callRates = res.getJSONArray("cr");						
					for(int i = 0; i < callRates.length(); i++) {
						JSONObject cr = callRates.getJSONObject(i);
						// Each element's 'd' becomes the label, and its 'r' is formatted with a
						// currency symbol.
						RateEntry rate = new RateEntry(cr.getString("d"),
										CurrencyFormatter.formatWithSymbol(cr.getString("r")));	
						
						lists.callRates.add(rate);
					}
				}
				
				if(res.has("sr")) {
					JSONArray smsRates = res.getJSONArray("sr");
						
					for(int i = 0; i < smsRates.length(); i++) {
						JSONObject sr = smsRates.getJSONObject(i);
						RateEntry rate = new RateEntry(sr.getString("d"), 
										CurrencyFormatter.formatWithSymbol(sr.getString("r")));	
						
						lists.smsRates.add(rate);
					}						
				}
			
			} catch (JSONException e) {
				// A parse error keeps whatever rows were added before it, and the screen is still
				// updated.
				Logger.ErrorLogger.debug("RatesActivity: error parsing json from response" + e);
			}	
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, context.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();					
				}
			});
		}
		
		RatesActivityHost ratesHost = (RatesActivityHost)host;
		ratesHost.activity.handler.post(new RateListUpdater(ratesHost, lists));
	}
		
	public void loadRates(final String countryCode) {
		new Thread() {
			public void run() {
				String response = requestRates(countryCode);
				handleResponse(response);
			}
		}.start();
	}	
}
