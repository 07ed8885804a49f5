/*
 * Sets up a Facebook SDK session and shares links. The constructor restores a saved access token
 * and expiry from the settings store. shareLink opens the SDK's ShareDialog with the message as
 * the quote and lets the dialog choose its mode automatically.
 */
package app.social;

import android.app.Activity;
import android.net.Uri;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import app.preferences.SettingsStore;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class FacebookShareHelper {
	
	public static FacebookShareHelper instance;

	// Facebook Application instance
	public Facebook facebook;

	public FacebookShareHelper() {
		// Permissions for authentication
		String[] permissions = { "publish_stream" };

		facebook = new Facebook("");

		// Create new async runner
		new AsyncFacebookRunner(facebook);
		
		// This cast needs the settings provider to be a SettingsManagerImpl, and both keys must be
		// present in its settings map.
		SettingsStore settingsStore = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).store;

		// preload saved session
		String accessToken = settingsStore.settings.get("settings_key_facebook_token").value;
		
		int accessExpires = settingsStore.settings.get("settings_key_facebook_expires").getIntValue();
		
		// The saved session is applied only when the stored token is non-empty; otherwise no token
		// or expiry is set on the Facebook object.
		if (!"".equals(accessToken)) {
			facebook.setAccessToken(accessToken);
			facebook.setAccessExpires(accessExpires);
		}

		facebook.isSessionValid();

	}

	public void shareLink(Activity activity, String message) {
		ShareLinkContent content =
				new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(""))
						.setQuote(message)
						.build();

		new ShareDialog(activity).show(content, ShareDialog.Mode.AUTOMATIC);
		
	}
}
