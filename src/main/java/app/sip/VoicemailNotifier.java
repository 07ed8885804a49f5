/*
 * Tracks the number of new voicemail messages from message waiting broadcasts and starts an events
 * sync when that number grows. registerReceiver subscribes messageReceiver to local broadcasts,
 * and the receiver passes each message body to handleVoicemailMessage.
 */
package app.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.events.sync2.EventsSyncService;
import app.preferences.SettingsStore;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

/**
 * Listening for voicemail messages and parsing them
 */
public class VoicemailNotifier {

	public static final Pattern VOICEMAIL_PATTERN = Pattern.compile("Voice-Message: ([0-9]+)/([0-9]+)");
	/**
	 * Last seen count of new messages; it starts at 0, so the first positive count triggers a
	 * sync.
	 */
	public int messageCount;

	public void registerReceiver(Context context) {
		SettingsStore.Setting voicemail = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).store.settings.get("settings_voicemail_enabled");
        // A missing setting counts as enabled; only an explicit false skips registration.
        boolean voiceMailCheck = voicemail != null ? voicemail.getBooleanValue() : true;
		if (voiceMailCheck)	androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("com.netlive.pbx.MWI"));
	}

	/**
	 * {@code BroadcastReceiver} for handling message waiting indications.
	 */
	public BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("EXTRA_MESSAGE_BODY");
			handleVoicemailMessage(message, context);
		}
	};

	public void handleVoicemailMessage(String message, Context mContext) {


		Matcher matcher = VOICEMAIL_PATTERN.matcher(message);
		Pair<Integer, Integer> pair = null;

		// find searches anywhere in the body, e.g. "Voice-Message: 3/7" gives first 3 and second
		// 7; a body without the pattern changes nothing.
		if (matcher.find()) {
			pair = new Pair<>(Integer.valueOf(matcher.group(1)), Integer.valueOf(matcher.group(2)));
		}

		if (pair != null) {
			new StringBuilder("mVoiceMessagesCount=").append(pair.first).append(" mVoiceMessagesAll=").append(pair.second).toString();
			// sync events if number of messages has increased
			if (pair.first > messageCount) {
				EventsSyncService.startEventsSync(mContext);
			}
			messageCount = pair.first;

		}
	}
}
