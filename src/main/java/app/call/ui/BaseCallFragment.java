/*
 * Base for call screens that keeps the calls it shows in a map keyed by call id, tracks which one
 * is active, and renders a call's name, avatar and state into given views. Subclasses implement
 * onCallsChanged, which each add, remove, update, hold change or selection change calls after
 * changing the map or the active id. The avatar loader is created in onCreate and shut down in
 * onDestroy, so avatar requests rely on onCreate having run first.
 */
package app.call.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.contacts.AvatarRetriever;
import app.contacts.LegacyContactRepository;
import app.features.Listener;
import app.util3.BitmapLoadCallbacks;

import com.netlive.pbx.R;
import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.calling.SipCall;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.service.cloud.MyFirebaseMessagingService;

public abstract class BaseCallFragment extends Fragment implements CallListener {

	/**
	 * Calls on this screen, keyed by callId; adding a call whose id is already present replaces
	 * the old entry.
	 */
	public Map<Integer, ISipCall> calls = new HashMap<Integer, ISipCall>();

	public abstract void onCallsChanged();

	/**
	 * -1 means no call is selected yet; getActiveCall then returns null unless the map holds that
	 * key.
	 */
	public int activeCallId = -1;

	/** The fragment is the main content of a call screen of its own (CallActivity). */
	public boolean startedAsActivity = true;

	public ISipCall getActiveCall() {
		return calls.get(activeCallId);
	}

	public void removeCall(ISipCall call) {
		calls.remove(((AbstractSipCall) call).callId);
		onCallsChanged();
	}

	public AvatarRetriever imageLoader;
	public Handler handler = new Handler();
	public boolean conferenceStarted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		imageLoader = new AvatarRetriever();
	}

	@Override
	public void onDestroy() {
		imageLoader.shutdown();
		super.onDestroy();
	}

	/**
	 * Does nothing when run is false or the call is already active; reset is not read. Otherwise
	 * the id is stored without checking that the map holds it.
	 */
	public void selectCall(boolean run, int callId, boolean reset) {
		if (!run || callId == activeCallId) {
			return;
		}
		activeCallId = callId;
		onCallsChanged();
	}


	public void addCall(ISipCall call) {
		// The first call added becomes active, and a call of type 1 takes over as active even when
		// other calls exist.
		if (calls.isEmpty() || ((AbstractSipCall) call).callType == 1) {
			activeCallId = ((AbstractSipCall) call).callId;
		}

		// An incoming call of type 2 sets conferenceStarted; nothing in this class clears it
		// again.
		if ((((AbstractSipCall) call).isIncoming() && ((AbstractSipCall) call).callType == 2)) {
			conferenceStarted = true;
		}

		calls.put(((AbstractSipCall) call).callId, (AbstractSipCall) call);
		onCallsChanged();
	}

	/** A newer copy of a known call replaces the stored one. */
	public void updateCall(ISipCall call) {
		int id = ((AbstractSipCall) call).callId;
		if (calls.containsKey(id)) {
			calls.put(id, call);
			onCallsChanged();
		}
	}

	/** The media session of a call changed: its hold flag follows, and the hold change is shown. */
	public void updateSessionState(boolean active, int callId, boolean onHold) {
		ISipCall call = calls.get(callId);
		// Updates for unknown ids, or with active false, are dropped; only the active call
		// triggers onCallHoldChanged, while any known call triggers onCallsChanged.
		if (call != null && active) {
			((AbstractSipCall) call).onHold = onHold;
			if (callId == activeCallId) {
				onCallHoldChanged(onHold, false);
			}
			onCallsChanged();
		}
	}

	public void showCallName(ISipCall call, TextView view, boolean isConf) {
		String label;
		// A contact's name wins; otherwise the normalized number, or the URI user when that is
		// empty, becomes the label.
		if (((SipCall) call).contact != null) {
			label = ((SipCall) call).contact.name;
		} else {
			AbstractSipCall sipCall = (AbstractSipCall) call;
			String num = sipCall.uri.normalizedNumber;
			if (TextUtils.isEmpty(num)) {
				num = sipCall.uri.getUser();
			}
			// A number starting with 950msg shows the voicemail title instead of a contact lookup;
			// either label then goes through normalizeNumber.
			label = num.startsWith("950msg") ? getString(R.string.voicemail_notification_title) : VippieApplication.getContactName(num);
			label = MyFirebaseMessagingService.PushUtils.normalizeNumber(label);
		}
		view.setText(label);
	}

	public void loadCallAvatar(ISipCall call, ImageView view) {
		if (((SipCall) call).contact != null) {
			Listener service = VippieApplication.getLegacyConfig();
			Contact c = ((SipCall) call).contact;
			Bitmap bm = ((LegacyContactRepository) service).loadPhoto(c, new BitmapLoadCallbacks.Callback() {
				@Override
				public void onBitmapLoaded(Object key, Bitmap bitmap) {
					Contact c = (Contact) key;
					// The callback can arrive after the screen closes, so it is dropped once the
					// fragment has no activity or the activity is finishing.
					Activity activity = getActivity();
					if (activity != null && !activity.isFinishing()) {
						activity.runOnUiThread(new ImageUpdateTask(view, bitmap));
					}
				}
			});

			// A null result shows the round contact placeholder; a bitmap later delivered to the
			// callback replaces it on the UI thread.
			if (bm != null) {
				view.setImageBitmap(bm);
			} else {
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_contact_round));
			}

		} else {
			AbstractSipCall sipCall = (AbstractSipCall) call;
			String num = sipCall.uri.normalizedNumber;
			// Calls without a contact request their avatar by normalized number, passing this
			// fragment's activity and handler.
			imageLoader.requestAvatar(num, null, view, getActivity(), handler);
		}
	}

	public void updateCallState(ISipCall call, Chronometer view) {
		// The chronometer is stopped first, so it runs again only for the connected active call;
		// every other state writes fixed text into it.
		view.stop();

		switch (((AbstractSipCall) call).state) {
		case 6:
			// State 6 reads failed when mediaMode is 400 or more, else disconnected: 404 shows
			// failed, 0 shows disconnected.
			if (((AbstractSipCall) call).mediaMode >= 400) {
				setStatusText(view, R.string.call_state_failed);
			} else {
				setStatusText(view, R.string.call_state_disconnected);
			}
			break;
		case 1:
			setStatusText(view, R.string.call_state_dialing);
			break;
		case 4:
			setStatusText(view, R.string.call_state_connecting);
			break;
		case 2:
			setStatusText(view, R.string.call_state_incoming);
			break;
		case 3:
			if (((AbstractSipCall) call).isIncoming()) {
				setStatusText(view, R.string.call_state_incoming);
			} else {
				setStatusText(view, R.string.call_state_outgoing);
			}
			break;
		case 5:
			// Only the active connected call shows a running timer; other connected calls show the
			// switch_call text.
			if (((AbstractSipCall) call).callId == activeCallId) {
				view.setTextColor(getResources().getColor(R.color.vippie_dark_gray));
				// connectTime is wall-clock milliseconds while Chronometer counts in
				// elapsedRealtime, so the base is shifted by their difference: connected 30 s ago
				// gives a base of elapsedRealtime minus 30000, and the timer shows 0:30.
				long offset = Calendar.getInstance().getTimeInMillis() - SystemClock.elapsedRealtime();
				view.setBase(((AbstractSipCall) call).connectTime - offset);
				view.start();
			} else {
				setStatusText(view, R.string.switch_call);
			}

			break;
		}

	}

	/**
	 * Each status text also gets the dark gray color, the same color the running timer uses.
	 */
	public final void setStatusText(TextView view, int resId) {
		view.setText(resId);
		view.setTextColor(getResources().getColor(R.color.vippie_dark_gray));
	}
}
