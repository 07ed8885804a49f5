/*
 * Toggles greeting recording on each click. With no recorder yet, or with recording stopped, it
 * starts recording; while recording, it stops, shows an upload progress dialog, sets state 1 and
 * uploads the greeting, and GreetingStatusRunnable later dismisses the dialog.
 */
package app.preferences.ui;

import android.view.View;

import unique.packagename.settings.preference.PreferenceGreetingVoicemail;

public class VoicemailClickListener implements View.OnClickListener {
	public final PreferenceGreetingVoicemail.ViewHolder listener;
	public final PreferenceGreetingVoicemail voicemail;


	public VoicemailClickListener(PreferenceGreetingVoicemail voicemail,
			PreferenceGreetingVoicemail.ViewHolder listener) {
		this.voicemail = voicemail;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {

		if (voicemail.recorder == null) {
			listener.infoText.setText("Click to stop recording");
			voicemail.startRecording();
		} else if (voicemail.recording) {
			listener.infoText.setText("Click to start recording");
			voicemail.stopRecording();
			voicemail.progressDialog.setMessage("Progress upload");

			voicemail.progressDialog.show();
			// GreetingStatusRunnable dismisses the dialog only while state is 1.
			voicemail.state = 1;
			voicemail.uploadGreeting();
		} else {
			listener.infoText.setText("Click to stop recording");
			voicemail.startRecording();
		}
	}
}
