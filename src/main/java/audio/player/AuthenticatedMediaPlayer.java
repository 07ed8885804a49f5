/*
 * A MediaPlayer that turns every two-argument setDataSource call into the header-taking overload.
 * It adds a Basic Authorization header built from the settings user name and password as they are
 * at the time of the call.
 */
package audio.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.preferences.SettingsProvider;
import unique.packagename.VippieApplication;

public class AuthenticatedMediaPlayer extends MediaPlayer{

	@Override
	public void setDataSource(Context context, Uri uri) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();

		final SettingsProvider settingsProvider = VippieApplication.getSettingsProvider();
		String userPass = String.format("%s:%s", settingsProvider.getUserName(), settingsProvider.getPassword());
		// NO_WRAP is needed because a wrapped Base64 string would put line breaks inside the
		// header value.
		String authHeader = "Basic " + Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP);
		headers.put("Authorization", authHeader);
		
		super.setDataSource(context, uri, headers);
	}
}
