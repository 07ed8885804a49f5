/*
 * Delivers one greeting status to the preference. It first dismisses the progress dialog when that
 * dialog is showing and the preference's state is 1, the value set when an upload starts.
 */
package app.preferences.ui;

import unique.packagename.voicemail.greeting.GreetingManager;

public class GreetingStatusRunnable implements Runnable {

	public final GreetingManager.Status status;
	public final GreetingCallback listener;


	public GreetingStatusRunnable(GreetingCallback listener, GreetingManager.Status status) {
		this.listener = listener;
		this.status = status;
	}

	@Override
	public void run() {
		if (this.listener.voicemail.progressDialog.isShowing()) {
			if (this.listener.voicemail.state == 1) {
				this.listener.voicemail.progressDialog.dismiss();
			}
		}
		
		this.listener.voicemail.onGreetingStatus(this.listener.listener, status);
	}
}
