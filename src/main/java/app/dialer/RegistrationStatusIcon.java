/*
 * Shows the SIP registration state in an ImageView. refreshStatus reads the SIP manager's
 * registered and busy flags and maps them to a status string id, which setStatusIcon turns into a
 * drawable. registrationListener reacts to client events by posting RefreshStatusTask or
 * NotRegisteredTask to handler, so the icon changes on the handler's thread, not the caller's.
 * Created, started and failed events leave the icon untouched.
 */
package app.dialer;

import android.view.View;
import android.widget.ImageView;

import com.netlive.pbx.R;

import app.profile.PreferencesProfile;
import app.profile.ProfileRepository;
import app.sip.manager.AbstractSipManager;
import app.sip.manager.SipClient;

import unique.packagename.VippieApplication;

public class RegistrationStatusIcon {
	/**
	 * Bound to the looper of the thread that constructs this object.
	 */
	public android.os.Handler handler = new android.os.Handler();
	public SipClient registration = VippieApplication.getSipManager();
	public ImageView statusIcon;


	public RegistrationStatusIcon(ImageView statusIcon) {
		this.statusIcon = statusIcon;
	}

	/** Set new status icon */
	public void setStatusIcon(int resId) {
		statusIcon.setVisibility(View.VISIBLE);
		// Not-registered and trying both use the offline drawable, and registered shows the
		// current profile's presence icon. Any other id only makes the icon visible.
		switch(resId) {
			case R.string.account_not_registered:
				statusIcon.setImageResource(R.drawable.presence_offline);
				break;
			case R.string.account_trying_register:
				statusIcon.setImageResource(R.drawable.presence_offline);
				break;
			case R.string.account_registered:
				statusIcon.setImageResource(ProfileRepository.getPresenceIcon(((PreferencesProfile) ProfileRepository.getCurrentProfile()).getPresenceStatus()));
				break;
		}
	}

	/** Refresh registration status icon */
	public void refreshStatus() {
		// Registered takes priority over busy, and busy without registration maps to the trying
		// state.
		if (((AbstractSipManager) registration).registered) {
			setStatusIcon(R.string.account_registered);
		} else if (((AbstractSipManager) registration).isBusy()) {
			setStatusIcon(R.string.account_trying_register);
		} else {
			setStatusIcon(R.string.account_not_registered);
		}
	}



	public SipClient.SipClientListener registrationListener = new SipClient.SipClientListener() {
		@Override
		public void onCreated(SipClient service) {
			//Dont do anything
		}

		@Override
		public void onStarted(SipClient service) {
			//Dont do anything
		}

		@Override
		public void onRegistrationResult(SipClient service, int registrationState, int statusCode, String registrationMessage) {
			// The null check skips posting when no view was given.
			if (statusIcon != null) {
				handler.post(new RefreshStatusTask(RegistrationStatusIcon.this));
			}
		}

		@Override
		public void onStopped(SipClient service) {
			// A stop always shows not-registered, without reading the manager's flags.
			if (statusIcon != null) {
				handler.post(new NotRegisteredTask(RegistrationStatusIcon.this));
			}
		}

		@Override
		public void onRestart(SipClient service) {
			if (statusIcon != null) {
				handler.post(new RefreshStatusTask(RegistrationStatusIcon.this));
			}
		}

		@Override
		public void onFailed(SipClient service) {
			// Dont do anything
		}
	};

}
