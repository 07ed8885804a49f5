/*
 * Fetches the user's extensions from the server and lets the user pick one. The run method reads
 * the stored login and password from the app account, posts them to /authorize.ashx, parses the
 * JSON reply and builds a single-choice dialog of extensions. The chosen entry lives in
 * activity.extension: the item listener and the UI-thread runnable write it, and the OK button
 * reads it before passing it to activity.saveAccountSettings. A failed request or an empty body
 * shows nothing, and a reply lacking ext, l or p ends in the JSON catch with no dialog.
 */
package app.preferences;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.netlive.pbx.R;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.contacts.auth.AccountHelper;
import app.http.request.FastPostHttp;

import common.util.log.Logger;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsActivity;

public class AuthorizeTask implements Runnable {
	public final SettingsActivity activity;

	public AuthorizeTask(SettingsActivity activity) {
		this.activity = activity;
	}

	public void run() {
		// Stays empty if the post throws, which skips the whole parsing branch.
		String response = "";
		final Account account = AccountHelper.findAccount(activity);
		List<NameValuePair> params = activity.buildLoginParams(
				AccountManager.get(activity).getUserData(account, "settings_user_login"), 
				AccountManager.get(activity).getUserData(account, "settings_user_password"));
		// The parameters hold the user's credentials, so they are not logged
		Logger.ErrorLogger.debug("SettingsActivity: authorize");
		FastPostHttp postHttp = new FastPostHttp();
		try {
			response = postHttp.postForResponse(params,
					VippieApplication.getAppState().buildUrl("/authorize.ashx"), null).body;
		} catch (Exception e) {
			Logger.ErrorLogger.error("Error sending login by id request ", e);
		}
		if (!TextUtils.isEmpty(response)) {
			JSONObject jObject;
			try {
				jObject = new JSONObject(response);
				final String str = jObject.getString("ext");
				// The values are discarded, but getString throws when a key is missing, so a reply
				// without l or p ends in the catch and shows no dialog.
				jObject.getString("l");
				jObject.getString("p");
				// Strips brackets and quotes from the ext text, so ["101","102"] becomes 101,102
				// and then the array {101, 102}.
				String clean = str.replaceAll("\\[", "").replaceAll("]", "").replaceAll("\"", "");
				final String[] extensions = clean.split(",");

				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getString(R.string.choose_your_extension));
				// Index 0 is highlighted and stored in activity.extension when the dialog is
				// shown; tapping an item replaces it.
				builder.setSingleChoiceItems(extensions, 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								activity.extension = extensions[which];
							}
						});
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The second argument is the whole cleaned-up ext text, not only the
						// chosen entry.
						activity.saveAccountSettings(activity.extension, str, AccountManager.get(activity).getUserData(account, "settings_user_password"));
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				// Building and showing the dialog happen on the UI thread, and seeding extension
				// with the first entry means that pressing OK without a tap saves that entry.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.extension = extensions[0];
						builder.create().show();
					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
