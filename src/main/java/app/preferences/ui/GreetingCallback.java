/*
 * Pairs a greeting voicemail preference with its view holder, so a GreetingStatusRunnable built
 * from this object can reach both when a greeting status arrives.
 */
package app.preferences.ui;

import unique.packagename.settings.preference.PreferenceGreetingVoicemail;
import unique.packagename.voicemail.greeting.GreetingManager;

public class GreetingCallback implements GreetingManager.GreetingListener {
	public final PreferenceGreetingVoicemail.ViewHolder listener;
	public final PreferenceGreetingVoicemail voicemail;


	public GreetingCallback(PreferenceGreetingVoicemail voicemail, PreferenceGreetingVoicemail.ViewHolder listener) {
		this.voicemail = voicemail;
		this.listener = listener;
	}
}
