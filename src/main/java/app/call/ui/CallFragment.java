/*
 * Drives the in-call screen. onCreateView binds the views of five panel holders and the dialpad.
 * The base-class callbacks onCallsChanged, onCallStateChanged and selectCall then refresh those
 * views from the calls map and activeCallId. onCallsChanged is the full rebuild: it attaches fresh
 * click listeners for the active call, posts the ongoing-call notification and fills both call
 * rows. onCallStateChanged refreshes only the row and buttons of the call whose state moved. The
 * update helpers read each call's confirmed, incoming, early and disconnected flags to choose what
 * is visible and enabled, and every call action goes through callController, which onAttach takes
 * from the host activity.
 */
package app.call.ui;

import app.core.calling.CallControlEvents;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.netlive.pbx.R;
import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.Arrays;
import java.util.Iterator;

import org.webrtc.RendererCommon;

import app.contacts.LegacyContactRepository;
import app.contacts.StringUtil;
import app.preferences.SettingsProvider;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.dialer.widget.Dialpad;

public class CallFragment extends BaseCallFragment {

	/**
	 * Row for the active call; onCreateView binds only its panel, avatar, uriText and
	 * timeChronometer, so its button fields stay null.
	 */
	public SecondCallPanel	activeCallPanel	= new SecondCallPanel();
	/**
	 * Row for another call; onCallsChanged shows it only when calls holds more than one entry, and
	 * its buttons are bound in onCreateView.
	 */
	public SecondCallPanel	secondCallPanel	= new SecondCallPanel();
	/**
	 * Accept, accept-video and end buttons, plus the progress bar that takes their place while an
	 * accept is pending.
	 */
	public MainButtonsPanel mainButtonsPanel = new MainButtonsPanel();
	public OperationsPanel	operationsPanel	= new OperationsPanel();
	public BottomPanel bottomPanel = new BottomPanel();

	/** The controller we use to to trigger call actions on the application level. */
	public CallControlEvents callController;

	/** Set by the call screen when the call was already accepted from the push notification. */
	public boolean callAccepted;

	/**
	 * Digits-only pad whose key presses reach DialpadCallbacks; its visibility is the state that
	 * isDialpadVisible and toggleDialpad read.
	 */
	public Dialpad dialpad;

	public RendererCommon.ScalingType scalingType;

	/**
	 * Registered as the dialpad's listener in onCreateView.
	 */
	public DialpadCallbacks dialpadCallbacks = new DialpadCallbacks();

	/**
	 * Read only in onCreateView, so it must be set before the view is created; when true, the main
	 * buttons start hidden behind the progress bar.
	 */
	public boolean showDialpadOnCreate;

	/**
	 * Turns dialpad presses into DTMF and closes the pad on its hide key; the other callbacks do
	 * nothing.
	 */
	public class DialpadCallbacks implements Dialpad.DialpadListener {
		@Override
		public void onNumberChanged(String number, int multiDtmfDelay) {

			// Only a zero delay sends, and only the last character goes out: for "123", offset is
			// 3 and substring(2, 3) gives "3". An empty number would make substring throw, so the
			// pad must report at least one character.
			if (multiDtmfDelay == 0) {
				int offset = number.length();
				String numForDial = number.substring(offset - 1, offset);
				callController.onSendDtmf(numForDial);
			}
		}

		@Override
		public void onOneClicked() {}

		@Override
		public void onButtonClicked(int id) {}

		@Override
		public void onHideClicked() {
			// Goes through toggleDialpad, which hides the pad when it is visible, with no
			// animation.
			toggleDialpad(CallFragment.this, false);
		}
	};

	/**
	 * Views of one call row, used both for the active row and for the second-call row.
	 */
	public class SecondCallPanel {
		public View	panel;
		public ImageView avatar;
		public TextView uriText;
		public Chronometer timeChronometer;

		// For ringing calls
		public ImageView audioButton;
		public ImageView videoButton;
		public ImageView	endButton;

		// For active calls
		public ImageView switchButton;
	}

	/**
	 * In-call toggles. The capture slider and its text, the camera switch and the full-screen
	 * button appear only when setVideoMode or selectCall turn them on.
	 */
	public class OperationsPanel {

		public View	panel;
		public ImageView speakerButton;
		public ImageView videoButton;
		public ImageView micButton;
		public ImageView holdButton;
		public SeekBar captureSeekBar;
		public TextView captureFormatText;
		public ImageView changeCameraButton;
		public ImageView fullScreenButton;
	}

	public class BottomPanel {
		public View panel;
		public ImageView chatButton;
		public ImageView dialpadButton;
		public ImageView addCallButton;
		public ImageView transferButton;
	}

	public class MainButtonsPanel {
		public View panel;
		public ImageView acceptCallButton;
		public ImageView acceptVideoButton;
		public ImageView endCallButton;
		public ProgressBar progressBar;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement CallControlEvents, or the cast fails at attach. It is set
		// here so it is non-null by onCreateView.
		callController = (CallControlEvents) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragmentCallView = inflater.inflate(R.layout.new_calling_active_call, container, false);

		activeCallPanel.panel = fragmentCallView.findViewById(R.id.active_call_info_panel);
		activeCallPanel.avatar = (ImageView) fragmentCallView.findViewById(R.id.active_call_avatar);
		activeCallPanel.uriText =  (TextView) fragmentCallView.findViewById(R.id.active_call_uri);
		activeCallPanel.timeChronometer = (Chronometer) fragmentCallView.findViewById(R.id.active_call_time);
		activeCallPanel.timeChronometer.setText("");

		secondCallPanel.panel = fragmentCallView.findViewById(R.id.second_call_info_panel);
		secondCallPanel.avatar = (ImageView) fragmentCallView.findViewById(R.id.second_call_avatar);
		secondCallPanel.uriText =  (TextView) fragmentCallView.findViewById(R.id.second_call_uri);
		secondCallPanel.timeChronometer = (Chronometer) fragmentCallView.findViewById(R.id.second_call_time);

		secondCallPanel.switchButton = (ImageView) fragmentCallView.findViewById(R.id.second_switch_btn);
		secondCallPanel.audioButton = (ImageView) fragmentCallView.findViewById(R.id.second_call_audio_btn);
		secondCallPanel.videoButton = (ImageView) fragmentCallView.findViewById(R.id.second_call_video_btn);
		secondCallPanel.endButton = (ImageView) fragmentCallView.findViewById(R.id.second_call_end_btn);

		operationsPanel.panel = fragmentCallView.findViewById(R.id.active_call_operations_panel);
		operationsPanel.speakerButton = (ImageView) fragmentCallView.findViewById(R.id.active_call_toggle_speaker);
		operationsPanel.micButton = (ImageView) fragmentCallView.findViewById(R.id.active_call_toggle_mic);
		operationsPanel.holdButton = (ImageView) fragmentCallView.findViewById(R.id.active_call_toggle_hold);
        // Hold starts enabled; selectCall later enables or disables it, and onCallStateChanged
        // re-enables it at state 5.
        operationsPanel.holdButton.setEnabled(true);

        operationsPanel.videoButton = (ImageView) fragmentCallView.findViewById(R.id.active_call_toggle_video);
        // Starts disabled
        operationsPanel.videoButton.setEnabled(false);

		// Full screen and camera switch stay hidden until setVideoMode turns video on; full screen
		// is also shown when scale is set.
		operationsPanel.fullScreenButton = (ImageView) fragmentCallView.findViewById(R.id.video_full_screen);
		operationsPanel.fullScreenButton.setVisibility(View.GONE);

		operationsPanel.changeCameraButton = (ImageView) fragmentCallView.findViewById(R.id.video_change_camera);
		operationsPanel.changeCameraButton.setVisibility(View.GONE);

		bottomPanel.panel = fragmentCallView.findViewById(R.id.active_call_bottom_panel);
		bottomPanel.chatButton = (ImageView) fragmentCallView.findViewById(R.id.active_call_chat);
		bottomPanel.dialpadButton = (ImageView) fragmentCallView.findViewById(R.id.active_call_dialpad);

		bottomPanel.addCallButton = (ImageView) fragmentCallView.findViewById(R.id.calling_more_add_call);
		bottomPanel.transferButton = (ImageView) fragmentCallView.findViewById(R.id.calling_more_transfer);

		mainButtonsPanel.panel = fragmentCallView.findViewById(R.id.calling_main_buttons_panel);
		mainButtonsPanel.acceptCallButton = (ImageView) fragmentCallView.findViewById(R.id.active_main_accept_call);
		mainButtonsPanel.acceptVideoButton = (ImageView) fragmentCallView.findViewById(R.id.active_main_accept_video);
		mainButtonsPanel.endCallButton = (ImageView) fragmentCallView.findViewById(R.id.active_main_call_end);
		mainButtonsPanel.progressBar = (ProgressBar) fragmentCallView.findViewById(R.id.progress_bar);

		dialpad = (Dialpad) fragmentCallView.findViewById(R.id.calling_dialpad);
		// Only digits are allowed and the pad's own controls are hidden, so key presses just go to
		// DialpadCallbacks.
		dialpad.setOnlyDigits(true);
		dialpad.setListener(dialpadCallbacks);
		dialpad.hideControls();

		// get capture format slider and text
		operationsPanel.captureSeekBar = (SeekBar) fragmentCallView
				.findViewById(R.id.capture_format_slider_call);
		operationsPanel.captureFormatText = (TextView) fragmentCallView
				.findViewById(R.id.capture_format_text_call);

		operationsPanel.captureSeekBar.setOnSeekBarChangeListener(new ResolutionSeekBarListener(
				operationsPanel.captureFormatText, callController));

		// A call passed under the "call" argument key is added at once; with no arguments or no
		// call, the screen starts without one.
		if (getArguments() != null) {
			ISipCall call = getArguments().getParcelable("call");
			if (call != null)
				addCall(call);
		}
		// The progress bar starts hidden. showDialpadOnCreate switches to the progress layout,
		// which also hides the accept and end buttons.
		mainButtonsPanel.progressBar.setVisibility(View.INVISIBLE);
		if (showDialpadOnCreate) {
			showProgressIndicator();
		}
		return fragmentCallView;
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The capture controls are hidden again on every start; selectCall and setVideoMode show
		// them when the active call has local video or video mode is on.
		operationsPanel.captureFormatText.setVisibility(View.GONE);
		operationsPanel.captureSeekBar.setVisibility(View.GONE);
	}

	@Override
	public void onCallsChanged() {

		String callsText = "onCallsMapChanged map:" + Arrays.toString(calls.values().toArray());

		// With no active call nothing is refreshed, and the panels keep their last state.
		ISipCall call = getActiveCall();
		if (null != call) {
			// Listeners are rebuilt on each change so they hold the current active call. The end
			// button hangs that call up, and the two accept buttons accept it with audio or with
			// video.
			mainButtonsPanel.endCallButton.setOnClickListener(new SwitchCallClickListener(this, call));
			mainButtonsPanel.acceptCallButton.setOnClickListener(new SecondCallAudioListener(this, call));
			mainButtonsPanel.acceptVideoButton.setOnClickListener(new SecondCallVideoListener(this, call));

			AbstractSipCall abstractCall = (AbstractSipCall) call;

			String text = "isVideoCall: " + abstractCall.videoRequested;

			operationsPanel.speakerButton.setSelected(callController.isSpeakerphoneOn());
			// The speaker button's listener toggles the speakerphone through callController.
			operationsPanel.speakerButton.setOnClickListener(new DialpadOpenListener(this));

			operationsPanel.micButton.setOnClickListener(new MuteClickListener(this, call));
			operationsPanel.holdButton.setOnClickListener(new HoldClickListener(this));
			operationsPanel.videoButton.setOnClickListener(new VideoToggleListener(this));
			operationsPanel.changeCameraButton.setOnClickListener(new CameraSwitchListener(this));
			operationsPanel.fullScreenButton.setOnClickListener(new ScaleToggleListener(this));

			bottomPanel.addCallButton.setOnClickListener(new CallOptionsClickListener(this));
			bottomPanel.transferButton.setOnClickListener(new CallHoldClickListener(this));
			bottomPanel.chatButton.setOnClickListener(new ContactClickListener(this));
			bottomPanel.dialpadButton.setOnClickListener(new ExpandClickListener(this));

			// Visual indicator that a call is in progress
			Activity a = getActivity();
			NotificationManager notificationManager = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);

			androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(a, (String) null);
			String name = abstractCall.uri.displayName;
			// With an empty display name, numbers starting with "950msg" get the voicemail title
			// and others keep the empty name. A non-empty name goes through formatDisplayName.
			if (TextUtils.isEmpty(name)) {
				if (abstractCall.uri.getNumber().startsWith("950msg")) name = a.getString(R.string.voicemail_notification_title);
			} else {
				name = VippieApplication.formatDisplayName(name);
			}

			builder.setContentTitle(name);
			builder.setContentText(a.getString(R.string.call_in_progress_notification, a.getString(org.webrtc.R.string.app_name)));
			builder.setSmallIcon(R.drawable.ic_call_in_progress);
			builder.setTicker(a.getText(R.string.ongoing_call_ticked));
			// Add thumbnail

			Contact contact = StringUtil.provider.getContactByNumber(abstractCall.uri.getNumber(), false);
			// Uses the matching contact's photo when there is one, otherwise the bundled
			// unknown-caller image.
			Bitmap thumb = contact != null ? ((LegacyContactRepository)VippieApplication.getLegacyConfig()).loadPhoto(contact, null) : null;
			if (thumb == null) thumb = BitmapFactory.decodeResource(a.getResources(), R.drawable.calling_unknown_image);
			builder.setLargeIcon(thumb);
			// Marked ongoing so the user cannot swipe it away. It is posted under id 14 on every
			// rebuild, replacing the previous one, and CrashReportHandler cancels the same id.
			builder.setOngoing(true);
			Intent notificationIntent = new Intent(a, CallActivity.class);
			notificationIntent.putExtra("calling.launch.from.notification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT means repeated rebuilds reuse one
			// PendingIntent and refresh its extras rather than adding new ones.
			PendingIntent intent = PendingIntent.getActivity(a, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(intent);

			// Build the notification and setup the intent so that tapping it will
			// bring back this same activity.
			notificationManager.notify(14, builder.build());

			// Fill main panel

			showCallName(call, activeCallPanel.uriText, true);
			loadCallAvatar(call, activeCallPanel.avatar);
			updateCallState(call, activeCallPanel.timeChronometer);

			// Every call other than the active one writes to the same second-row views, so with
			// three or more calls the last one iterated is what stays shown.
			if (calls.size() > 1) {
				for (ISipCall currentCall : calls.values()) {

					AbstractSipCall abstractOtherCall = (AbstractSipCall) currentCall;
					if (abstractOtherCall.callId == abstractCall.callId) continue;

					String secondCallText = "second call:" + abstractOtherCall.callId;
					// Shown before updateSecondCallPanel runs, which may hide it again when the
					// other call is in state 6 and is not active.
					secondCallPanel.panel.setVisibility(View.VISIBLE);

					showCallName(currentCall, secondCallPanel.uriText, false);
					loadCallAvatar(currentCall, secondCallPanel.avatar);

					secondCallPanel.audioButton.setOnClickListener(new RejectCallClickListener(this, currentCall));
					secondCallPanel.videoButton.setOnClickListener(new AcceptCallClickListener(this, currentCall));
					secondCallPanel.endButton.setOnClickListener(new EndSecondCallClickListener(this, currentCall));
					updateSecondCallPanel(currentCall);
					updateCallState(currentCall, secondCallPanel.timeChronometer);
				}
			} else {
				secondCallPanel.panel.setVisibility(View.GONE);
			}
			// Restore hold button to previous state
			operationsPanel.holdButton.setSelected(abstractCall.onHold);

			// Restore mic to the same state as others calls
			boolean isMuted = callController.isMicrophoneMuted();
			operationsPanel.micButton.setSelected(isMuted);

			updateChatButton(call);

			// The dialpad button works only once the active call is confirmed.
			bottomPanel.dialpadButton.setEnabled(abstractCall.isConfirmed());

			SipUri uri = abstractCall.uri;
			// For number 750 or a number starting with "950msg", video is hidden and chat
			// disabled. This runs after updateChatButton, so the disable holds for this rebuild; a
			// later onCallStateChanged can enable chat again once the call is confirmed.
			if (uri.getNumber().equals("750") || uri.getNumber().startsWith("950msg")) {
				operationsPanel.videoButton.setVisibility(View.INVISIBLE);
				bottomPanel.chatButton.setEnabled(false);
			}
			// updateCallButtons runs here and, for an incoming call not yet answered, again inside
			// updateMainButtons.
			updateCallButtons(call);

			// More than one call switches the add-call button to the merge icon.
			updateAddCallButton(call, calls.size() > 1);

			updateTransferButton(call);
			updateMainButtons(call);
		}
	}

	/**
	 * Incoming calls that are neither confirmed nor disconnected show only the call buttons, and
	 * INVISIBLE keeps the hidden panels' layout space. Every other state hides the accept buttons
	 * and shows all three panels.
	 */
	public final void updateMainButtons(ISipCall call) {
		AbstractSipCall abstractCall = (AbstractSipCall) call;
		boolean isCallControlState = abstractCall.isIncoming()
				&& !abstractCall.isConfirmed()
				&& !abstractCall.isDisconnected();
		if (isCallControlState) {
			bottomPanel.panel.setVisibility(View.INVISIBLE);
			operationsPanel.panel.setVisibility(View.INVISIBLE);
			// The accept buttons are left to updateCallButtons, and the main buttons panel keeps
			// its current visibility.
			updateCallButtons(abstractCall);
			return;
		}
		mainButtonsPanel.acceptCallButton.setVisibility(View.GONE);
		mainButtonsPanel.acceptVideoButton.setVisibility(View.GONE);
		operationsPanel.panel.setVisibility(View.VISIBLE);
		mainButtonsPanel.panel.setVisibility(View.VISIBLE);
		bottomPanel.panel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCallStateChanged(int callId, int state) {
		String text = "onCallStateChanged id:" + callId + " state:" + state;
		// Update state of a call we just modified (normally the one active)
		ISipCall call = calls.get(callId);
		// State changes for ids not in calls are ignored.
		if (null != call) {
			AbstractSipCall abstractCall = (AbstractSipCall) call;
			// The new state is written onto the cached call first, because every helper below
			// reads isConfirmed or isDisconnected from it.
			abstractCall.setState(state);

			// Only the active call drives the buttons; a change to another call refreshes just the
			// second row.
			if (callId == activeCallId) {

				updateCallButtons(call);
				bottomPanel.dialpadButton.setEnabled(abstractCall.isConfirmed());
				boolean canMerge = calls.size() > 1;
				updateAddCallButton(call, canMerge);
				updateTransferButton(call);
				updateChatButton(call);
				updateMainButtons(call);

				// State 5 re-enables hold, which selectCall disables for an active call selected
				// without the hold broadcast.
				if (state == 5) {
					operationsPanel.holdButton.setEnabled(true);
				}
				updateCallState(call, activeCallPanel.timeChronometer);
				// The second row becomes tappable for switching only once the active call is
				// confirmed or disconnected.
				secondCallPanel.panel.setClickable(abstractCall.isDisconnected() || abstractCall.isConfirmed());
			} else {
				updateSecondCallPanel(call);
				updateCallState(call, secondCallPanel.timeChronometer);
				// Allow active state once the call was accepted
				secondCallPanel.panel.setClickable(abstractCall.isConfirmed());
			}
		}
	}

	/**
	 * Chat is enabled exactly when the call is confirmed.
	 */
	public final void updateChatButton(ISipCall call) {
		if (((AbstractSipCall) call).isConfirmed()) {
			bottomPanel.chatButton.setEnabled(true);
		} else {
			bottomPanel.chatButton.setEnabled(false);
		}
	}

	public boolean isDialpadVisible() {
		return dialpad.getVisibility() == View.VISIBLE;
	}

	/**
	 * Static, and takes the fragment explicitly; DialpadCallbacks passes CallFragment.this. Hiding
	 * first turns off vibration and key tones, then starts the exit animation and sets GONE.
	 * Showing sets VISIBLE first, starts the enter animation, then applies the user's vibration
	 * and key-tone settings.
	 */
	public static void toggleDialpad(CallFragment fragment, boolean withAnimation) {
		if (fragment.isDialpadVisible()) {
			if (fragment.isDialpadVisible()) {
				fragment.dialpad.setVibration(false);
				fragment.dialpad.setSounds(false);
				// animation
				if (withAnimation) {
					Animation anim = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.dialpad_animation);

					fragment.dialpad.startAnimation(anim);
				}

				fragment.dialpad.setVisibility(View.GONE);
			}
		} else {
			if (!fragment.isDialpadVisible()) {
				fragment.dialpad.setVisibility(View.VISIBLE);

				// animation
				if (withAnimation) {
					Animation anim = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.dialpad_animation2);

					fragment.dialpad.startAnimation(anim);
				}

				SettingsProvider settings = VippieApplication.getSettingsProvider();
				fragment.dialpad.setVibration(settings.isVibrationEnabled());
				fragment.dialpad.setSounds(settings.isKeytonesEnabled());

			}
		}
	}

	@Override
	public void selectCall(boolean sendHoldBroadcast, int id, boolean remove) {

		super.selectCall(sendHoldBroadcast, id, remove);

		// With the hold broadcast, hold is enabled, and video is enabled unless the active call's
		// URI is external. getActiveCall must be non-null here, because it is cast and read
		// without a check.
		if (sendHoldBroadcast) {

			if (((AbstractSipCall) getActiveCall()).uri.external) {
				operationsPanel.videoButton.setEnabled(false);
				operationsPanel.holdButton.setEnabled(true);

			} else {

				operationsPanel.holdButton.setEnabled(true);
				operationsPanel.videoButton.setEnabled(true);
			}

			// The capture slider and its text follow the active call's localVideo flag.
			if (((AbstractSipCall) getActiveCall()).localVideo) {

				operationsPanel.captureFormatText.setVisibility(View.VISIBLE);
				operationsPanel.captureSeekBar.setVisibility(View.VISIBLE);

			}

			else {
				operationsPanel.captureFormatText.setVisibility(View.GONE);
				operationsPanel.captureSeekBar.setVisibility(View.GONE);

			}
		} else {

			// activeCallId is read after super.selectCall, so the comparison uses the call it left
			// active; for that call, hold and video are disabled.
			if (id == activeCallId) {
				operationsPanel.holdButton.setEnabled(false);
				operationsPanel.videoButton.setEnabled(false);
			}

			// Unlike the broadcast branch, this one is null-checked; having no active call counts
			// as no video.
			boolean isVideocall = (null == getActiveCall()) ? false : ((AbstractSipCall) getActiveCall()).localVideo;
			if (isVideocall) {

				operationsPanel.captureFormatText.setVisibility(View.VISIBLE);
				operationsPanel.captureSeekBar.setVisibility(View.VISIBLE);

			} else {
				operationsPanel.captureFormatText.setVisibility(View.GONE);
				operationsPanel.captureSeekBar.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * Video on selects the video button and shows the camera switch, full screen and capture
	 * controls. Video off hides them all, except full screen, which stays when scale is true.
	 */
	@Override
	public void setVideoMode(boolean video, boolean scale) {
		if (video) {
			operationsPanel.videoButton.setSelected(true);
			operationsPanel.changeCameraButton.setVisibility(View.VISIBLE);
			operationsPanel.fullScreenButton.setVisibility(View.VISIBLE);
			operationsPanel.captureFormatText.setVisibility(View.VISIBLE);
			operationsPanel.captureSeekBar.setVisibility(View.VISIBLE);
		} else {

			operationsPanel.videoButton.setSelected(false);
			operationsPanel.changeCameraButton.setVisibility(View.GONE);
			if (scale) {
				operationsPanel.fullScreenButton.setVisibility(View.VISIBLE);
			} else {
				operationsPanel.fullScreenButton.setVisibility(View.GONE);
			}

			operationsPanel.captureFormatText.setVisibility(View.GONE);
			operationsPanel.captureSeekBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void setSpeakerSelected(boolean isSpeakerOn) {

		operationsPanel.speakerButton.setSelected(isSpeakerOn);
	}

	@Override
	public void removeCall(ISipCall call) {
		super.removeCall(call);
	}

	/**
	 * A confirmed call enables the button, with the merge icon when canMerge and the add-call icon
	 * otherwise. An unconfirmed call only disables it and keeps whichever icon it last had.
	 */
	public final void updateAddCallButton(ISipCall call, boolean canMerge) {
		if (((AbstractSipCall) call).isConfirmed()) {
			if (canMerge) {
				bottomPanel.addCallButton.setImageResource(R.drawable.ic_calling_merge_call_active);
				bottomPanel.addCallButton.setEnabled(true);
			} else {
				bottomPanel.addCallButton.setImageResource(R.drawable.button_calling_add_call);

				bottomPanel.addCallButton.setEnabled(true);
			}
		} else {
			bottomPanel.addCallButton.setEnabled(false);
		}
	}

	/**
	 * Transfer is enabled exactly when the call is confirmed.
	 */
	public final void updateTransferButton(ISipCall call) {
		if (((AbstractSipCall) call).isConfirmed()) {
			bottomPanel.transferButton.setEnabled(true);
		} else {
			bottomPanel.transferButton.setEnabled(false);
		}
	}

	/**
	 * End is visible in every case. A confirmed call or callType 1 hides both accept buttons and
	 * the progress bar. Otherwise accept is shown, and accept-video only when video was requested
	 * and callType is not 2; an unconfirmed type-2 call with video requested shows end and accept
	 * only. That branch leaves the progress bar as it was.
	 */
	public final void updateCallButtons(ISipCall call) {
		if (((AbstractSipCall) call).isConfirmed() 
				|| ((AbstractSipCall) call).callType == 1) 
		{
			mainButtonsPanel.endCallButton.setVisibility(View.VISIBLE);
			mainButtonsPanel.acceptCallButton.setVisibility(View.GONE);
			mainButtonsPanel.acceptVideoButton.setVisibility(View.GONE);
			mainButtonsPanel.progressBar.setVisibility(View.INVISIBLE);
		} else {
			mainButtonsPanel.endCallButton.setVisibility(View.VISIBLE);

			mainButtonsPanel.acceptCallButton.setVisibility(View.VISIBLE);
			if (((AbstractSipCall) call).videoRequested) {
				if (((AbstractSipCall) call).callType == 2) {
					mainButtonsPanel.acceptVideoButton.setVisibility(View.GONE);
				} else {
					mainButtonsPanel.acceptVideoButton.setVisibility(View.VISIBLE);
				}
			} else {
				mainButtonsPanel.acceptVideoButton.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * A null call shows the mic as muted without asking the controller; otherwise the button
	 * mirrors the controller's global mute.
	 */
	public final void updateMuteState(ISipCall call) {
		boolean isMute = (null == call) ? true : callController.isMicrophoneMuted();
		operationsPanel.micButton.setSelected(isMute);

	}

	/**
	 * Three layouts. An incoming early call gets audio and end buttons and no tap action. A
	 * state-6 call that is not active hides the panel. Anything else shows the switch button and
	 * makes a tap on the row switch calls.
	 */
	public final void updateSecondCallPanel(ISipCall currentCall) {
		AbstractSipCall abstractOtherCall = (AbstractSipCall) currentCall;

		if (abstractOtherCall.isIncoming() && abstractOtherCall.isEarly()) {
				// Call button state
				secondCallPanel.audioButton.setVisibility(View.VISIBLE);
				secondCallPanel.videoButton.setVisibility(View.GONE);
				secondCallPanel.endButton.setVisibility(View.VISIBLE);
				secondCallPanel.switchButton.setVisibility(View.GONE);
				secondCallPanel.panel.setOnClickListener(null);
		} else if (abstractOtherCall.state == 6 && abstractOtherCall.callId != activeCallId) {
				secondCallPanel.panel.setVisibility(View.GONE);
		} else {
				secondCallPanel.audioButton.setVisibility(View.GONE);
				secondCallPanel.videoButton.setVisibility(View.GONE);
				secondCallPanel.endButton.setVisibility(View.GONE);
				secondCallPanel.switchButton.setVisibility(View.VISIBLE);
				secondCallPanel.panel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Disconnected calls are dropped from calls first, removed through the
						// iterator so the map can change during the loop.
						Iterator<ISipCall> it = calls.values().iterator();
						while (it.hasNext()) {
							AbstractSipCall call = (AbstractSipCall) it.next();
							if (call.isDisconnected()) {
								it.remove();
							}
						}

						// The other remaining call becomes the active one.
						for (Integer otherId : calls.keySet()) {
							// selectCall runs with the hold broadcast, which re-enables hold. If
							// no other id remains, the tap does nothing.
							if (otherId != activeCallId) {
								selectCall(true, otherId, false);
								break;
							}
						}
					}
				});
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the button slots, so the layout does not shift.
	 * updateCallButtons brings the buttons back once the call is confirmed.
	 */
	public void showProgressIndicator() {
		mainButtonsPanel.acceptCallButton.setVisibility(View.INVISIBLE);
		mainButtonsPanel.acceptVideoButton.setVisibility(View.INVISIBLE);
		mainButtonsPanel.endCallButton.setVisibility(View.INVISIBLE);
		mainButtonsPanel.progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the progress layout, then asks the controller to accept the call by its id, with video
	 * when makeVideoCall is true.
	 */
	public void setCallHold(ISipCall call, boolean makeVideoCall) {
		showProgressIndicator();
		int callId = ((AbstractSipCall) call).callId;
		callController.onAcceptCall(callId, makeVideoCall);
	}
}
