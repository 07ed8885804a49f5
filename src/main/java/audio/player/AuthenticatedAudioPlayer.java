/*
 * Extends the base controller so that the media request carries HTTP Basic authentication built
 * from the stored user name and password. The credentials are read again each time the data source
 * is prepared.
 */
package audio.player;

import android.app.Activity;
import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.preferences.SettingsProvider;
import common.util.log.Logger;
import unique.packagename.VippieApplication;

@Deprecated
public class AuthenticatedAudioPlayer extends AudioPlayerController {
    public AuthenticatedAudioPlayer(Activity activity) {
        super(activity);
    }

    @Override
    public void prepareDataSource() {
    	try {
    		Map<String, String> headers = buildAuthHeaders();
			mediaPlayer.setDataSource(activity, sourceUri, headers);
		} catch (IOException e) {
			Logger.ErrorLogger.error("Audio Play Exception ", e);
		}
	}
    
    /**
     * The value is "Basic " plus the Base64 of "user:password". For example, "a:b" encodes to
     * "Basic YTpi". NO_WRAP keeps line breaks out of the header value.
     */
    public final Map<String, String> buildAuthHeaders() {
        Map<String, String> headers = new HashMap<String, String>();

		final SettingsProvider settingsProvider = VippieApplication.getSettingsProvider();
		String userPass = String.format("%s:%s", settingsProvider.getUserName(), settingsProvider.getPassword());
		String authHeader = "Basic " + Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP);
        headers.put("Authorization", authHeader);
		
        return headers;
    }    
}
