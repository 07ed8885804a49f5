/*
 * Compound view that shows registration and account state texts and a presence icon, built from
 * the dialer_status_bar layout that the constructor inflates into itself. The child views are
 * looked up in onFinishInflate, so the setters expect that to have run first. Both text setters
 * come in a String form and a string resource id form.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netlive.pbx.R;

import app.profile.PreferencesProfile;
import app.profile.ProfileRepository;

/**
 * Dialer status bar.
 */
public class StatusBar extends LinearLayout {
    public TextView registerStateText;
    public TextView accountStateText;
    public ImageView presenceIcon;
	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.dialer_status_bar, this);
	}

	@Override
	public void onFinishInflate() {
        super.onFinishInflate();
        registerStateText = (TextView) findViewById(R.id.status_register);
        accountStateText = (TextView) findViewById(R.id.status_account);
        presenceIcon = (ImageView) findViewById(R.id.status_vippie_presence_icon);
	}
	
	public void setAccountStateText(String text) {
		accountStateText.setText(text);
	}

	public void setRegisterStateText(String text) {
		registerStateText.setText(text);
	}
	
	/**
	 * Takes the string resource id of the account state, not a drawable. Any unlisted id hides the
	 * icon, and each listed id makes it visible again.
	 */
	public void setStatusIcon(int resImage) {
		presenceIcon.setVisibility(VISIBLE);
		switch(resImage) {
		// Not registered and trying to register show the same offline icon.
		case R.string.account_not_registered:
			presenceIcon.setImageResource(R.drawable.presence_offline);
			break;
		case R.string.account_trying_register:
			presenceIcon.setImageResource(R.drawable.presence_offline);
			break;
		case R.string.account_registered:
			// For a registered account the icon follows the current profile's presence status; the
			// profile is cast to PreferencesProfile, so any other profile type throws
			// ClassCastException here.
			PreferencesProfile currentProfile = (PreferencesProfile) ProfileRepository.getCurrentProfile();
			presenceIcon.setImageResource(ProfileRepository.getPresenceIcon(currentProfile.getPresenceStatus()));
			break;
		default:
			presenceIcon.setVisibility(INVISIBLE);
			break;	
		}
	}
	
	public void setAccountStateText(int resId) {
		accountStateText.setText(resId);
	}

	public void setRegisterStateText(int resId) {
		registerStateText.setText(resId);
	}
}
