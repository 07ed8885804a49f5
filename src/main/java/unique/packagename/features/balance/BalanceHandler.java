package unique.packagename.features.balance;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.request.FastPostHttp;
import app.money.CurrencyFormatter;
import app.money.FormattedAmount;
import app.preferences.SettingsStore;
import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

/**
 * Fetches the account balance from the balance URL (setting settings_key_balance_url, else
 * /balance.ashx on web_server_url), posting the login as l and the password as p. The reply
 * {"b":"12.50","c":"USD"} becomes the FormattedAmount "$12.50", kept for getBalanceState and
 * handed to every observer.
 */
public class BalanceHandler implements IBalanceHandler {

	public final List<BalanceObserver> observers = new CopyOnWriteArrayList<BalanceObserver>();
	public volatile FormattedAmount balance;

	@Override
	public void requestBalance(Context uiContext, final OnAction action, String... params) {
		final SettingsManagerImpl settings = SettingsManagerImpl.getInstance();
		final String login = settings.getUserName();
		final String password = settings.getPassword();
		// Nothing to ask for before an account exists.
		if (TextUtils.isEmpty(login)) {
			return;
		}
		new Thread("balance") {
			@Override
			public void run() {
				fetchBalance(login, password, action);
			}
		}.start();
	}

	/**
	 * Blocking; runs on the request thread. A failed or unreadable reply keeps the last balance
	 * and notifies nobody.
	 */
	public void fetchBalance(String login, String password, OnAction action) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("l", login));
		params.add(new BasicNameValuePair("p", password));
		String response = null;
		try {
			response = new FastPostHttp().postForResponse(params, getBalanceUrl(), null).body;
		} catch (Exception e) {
			Logger.ErrorLogger.error("Balance request failed (" + action + ")", e);
		}
		FormattedAmount amount = parseBalance(response);
		if (amount != null) {
			balance = amount;
			for (BalanceObserver observer : observers) {
				observer.balanceChanged(amount);
			}
		}
	}

	public static FormattedAmount parseBalance(String response) {
		if (TextUtils.isEmpty(response)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(response);
			return new FormattedAmount(CurrencyFormatter.formatAmount(json.getString("b")));
		} catch (JSONException e) {
			Logger.ErrorLogger.error("Balance reply not understood: " + response, e);
			return null;
		}
	}

	public static String getBalanceUrl() {
		SettingsStore.Setting setting = SettingsManagerImpl.getInstance().store.settings.get("settings_key_balance_url");
		String url = setting == null ? null : setting.value;
		if (url == null || !url.startsWith("http")) {
			url = VippieApplication.getAppState().buildUrl("/balance.ashx");
		}
		return url;
	}

	@Override
	public FormattedAmount getBalanceState() {
		return balance;
	}

	@Override
	public void addListener(BalanceObserver observer) {
		if (observer != null && !observers.contains(observer)) {
			observers.add(observer);
		}
	}

	@Override
	public void removeListener(BalanceObserver observer) {
		observers.remove(observer);
	}
}
