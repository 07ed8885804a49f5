/*
 * Shows a call bar with two panels: the first for a call whose SIP user starts with a fixed
 * prefix, the second for any other call, with its name, avatar, answer buttons and timer. onAttach
 * stores the host activity as the CallControlEvents controller, and onCreateView needs it already
 * set because it reads the speakerphone state and every click handler calls through it.
 * onCreateView looks up the views, wires speaker and mute listeners shared by both panels, then
 * adds any call passed in the arguments. onCallsChanged walks the inherited calls map to bind each
 * panel and choose which panels show, while onCallStateChanged refreshes only the panel of one
 * changed call. The mute and speaker selected states are kept the same across both panels.
 */
package app.call.ui;

import app.core.calling.CallControlEvents;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.StringBuilders;

import com.netlive.pbx.R;
import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.sip.ISipCall;

import java.util.Arrays;

public class CallBarFragment extends BaseCallFragment {
    /**
     * Set in onAttach from the host activity; every listener in this class calls through it, so it
     * must be set before any view is clicked.
     */
    public CallControlEvents callController;
    public FirstCallViews firstCallViews = new FirstCallViews();
    public ImageView mergeButton;
    public SecondCallViews secondCallViews = new SecondCallViews();

    /**
     * Views of the first panel, all looked up in onCreateView; its speaker and mute buttons are
     * hidden when both panels are in use.
     */
    public class FirstCallViews {
        public View panel;
        public ImageView muteButton;
        public ImageView speakerButton;
        public ImageView endButton;
        public Chronometer timer;

        public FirstCallViews() {
        }
    }

    /**
     * Views of the second panel, all looked up in onCreateView; the audio and video buttons show
     * only for an incoming call still in its early state.
     */
    public class SecondCallViews {
        public View container;
        public View controlPanel;
        public ImageView avatar;
        public TextView uriLabel;
        public ImageView audioButton;
        public ImageView videoButton;
        public ImageView muteButton;
        public ImageView speakerButton;
        public ImageView endButton;
        public Chronometer timer;

        public SecondCallViews() {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CallControlEvents, or this cast throws.
        this.callController = (CallControlEvents) activity;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        View inflate = layoutInflater.inflate(R.layout.call_bar_fragment, viewGroup, false);
        this.firstCallViews.panel = inflate.findViewById(R.id.call_panel);
        this.firstCallViews.muteButton = (ImageView) inflate.findViewById(R.id.call_mute_btn);
        this.firstCallViews.speakerButton = (ImageView) inflate.findViewById(R.id.call_speaker_btn);
        this.firstCallViews.speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallBarFragment.this.callController.onToggleSpeaker();
            }
        });
        this.firstCallViews.endButton = (ImageView) inflate.findViewById(R.id.call_end_btn);
        this.firstCallViews.timer = (Chronometer) inflate.findViewById(R.id.call_time);
        // Cleared so the chronometer shows no time until a call's state is applied to it.
        this.firstCallViews.timer.setText("");
        this.secondCallViews.container = inflate.findViewById(R.id.call_second_container);
        this.secondCallViews.controlPanel = inflate.findViewById(R.id.control_panel);
        this.secondCallViews.uriLabel = (TextView) inflate.findViewById(R.id.call_second_uri);
        this.secondCallViews.audioButton = (ImageView) inflate.findViewById(R.id.call_second_audio_btn);
        this.secondCallViews.videoButton = (ImageView) inflate.findViewById(R.id.call_second_video_btn);
        this.secondCallViews.avatar = (ImageView) inflate.findViewById(R.id.call_second_avatar);
        this.secondCallViews.muteButton = (ImageView) inflate.findViewById(R.id.mute_btn);
        this.secondCallViews.speakerButton = (ImageView) inflate.findViewById(R.id.speaker_btn);
        this.secondCallViews.endButton = (ImageView) inflate.findViewById(R.id.call_second_end_btn);
        this.secondCallViews.timer = (Chronometer) inflate.findViewById(R.id.call_second_time);
        this.mergeButton = (ImageView) inflate.findViewById(R.id.merge_btn);
        // Merge starts disabled; updateSecondCall enables it once the second call is past its
        // incoming early state, and onCallsChanged disables it whenever only one panel is in use.
        this.mergeButton.setEnabled(false);
        this.mergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CallBarFragment.this.calls.values().size() > 1) {
                    for (ISipCall iSipCall : CallBarFragment.this.calls.values()) {
                        ((AbstractSipCall) iSipCall).uri.getUser().startsWith("88881");
                    }
                }
            }
        });
        // One listener shared by both panels' speaker buttons; setting it replaces the listener
        // attached to the first panel's speaker button above.
        View.OnClickListener speakerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallBarFragment.this.callController.onToggleSpeaker();
            }
        };
        this.firstCallViews.speakerButton.setOnClickListener(speakerClickListener);
        this.secondCallViews.speakerButton.setOnClickListener(speakerClickListener);
        // Both speaker buttons start with the controller's current speakerphone state; later
        // changes arrive through setSpeakerSelected.
        if (this.callController.isSpeakerphoneOn()) {
            this.firstCallViews.speakerButton.setSelected(true);
            this.secondCallViews.speakerButton.setSelected(true);
        } else {
            this.firstCallViews.speakerButton.setSelected(false);
            this.secondCallViews.speakerButton.setSelected(false);
        }
        View.OnClickListener muteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new value comes from the controller, not from button state, so both buttons
                // get the same value: if the microphone is unmuted, muted becomes true and both
                // buttons become selected.
                boolean muted = !CallBarFragment.this.callController.isMicrophoneMuted();
                CallBarFragment.this.callController.setMicrophoneMute(muted);
                CallBarFragment.this.firstCallViews.muteButton.setSelected(muted);
                CallBarFragment.this.secondCallViews.muteButton.setSelected(muted);
            }
        };
        this.firstCallViews.muteButton.setOnClickListener(muteClickListener);
        this.secondCallViews.muteButton.setOnClickListener(muteClickListener);
        // A call passed as the "call" Parcelable argument is added only after all views are bound;
        // with no arguments or no such entry, the bar starts empty.
        if (getArguments() != null) {
            ISipCall iSipCall = (ISipCall) getArguments().getParcelable("call");
            if (iSipCall != null) {
                addCall(iSipCall);
            }
        }
        return inflate;
    }

    @Override
    public void onCallHoldChanged(boolean localHold, boolean remoteHold) {

    }

    /**
     * Looks up the call by id, stores the new state on it and refreshes only the panel it belongs
     * to; an id not in the map is ignored.
     */
    @Override
    public void onCallStateChanged(int callId, int state) {
        String str = "onCallStateChanged id:" + callId + " state:" + state;
        ISipCall iSipCall = this.calls.get(callId);
        if (iSipCall != null) {
            AbstractSipCall sipCall = (AbstractSipCall) iSipCall;
            sipCall.setState(state);
            // Uses the same prefix routing as onCallsChanged; a second-panel call also refreshes
            // its answer buttons and the merge button.
            if (sipCall.uri.getUser().startsWith("88881")) {
                updateCallState(iSipCall, this.firstCallViews.timer);
            } else {
                updateSecondCall(iSipCall);
                updateCallState(iSipCall, this.secondCallViews.timer);
            }
        }
    }

    @Override
    public void onCallsChanged() {
        // Rebuilds both panels from the whole map; if two calls fall in the same panel, the one
        // iterated last leaves its listeners and labels in place.
        Object[] toArray = this.calls.values().toArray();
        StringBuilder mapLog = StringBuilders.create("onCallsMapChanged map:");
        mapLog.append(Arrays.toString(toArray));
        mapLog.toString();
        boolean secondFound = false;
        boolean firstFound = false;
        // Calls whose user part starts with "88881" go to the first panel, all others to the second.
        for (final ISipCall iSipCall : this.calls.values()) {
            if (((AbstractSipCall) iSipCall).uri.getUser().startsWith("88881")) {
                updateCallState(iSipCall, this.firstCallViews.timer);
                // The listener captures this call, so the first panel's end button hangs up
                // exactly the call bound here.
                this.firstCallViews.endButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CallBarFragment.this.callController.onHangUp(((AbstractSipCall) iSipCall).callId);
                    }
                });
                // The active call's panel has its click listener removed; a panel showing a
                // non-active call gets a CallPanelClickListener.
                if (((AbstractSipCall) iSipCall).callId == this.activeCallId) {
                    this.firstCallViews.panel.setOnClickListener(null);
                } else {
                    this.firstCallViews.panel.setOnClickListener(new CallPanelClickListener(this));
                }
                firstFound = true;
            } else {
                StringBuilder callLog = StringBuilders.create("second call:");
                callLog.append(((AbstractSipCall) iSipCall).callId);
                callLog.toString();
                showCallName(iSipCall, this.secondCallViews.uriLabel, false);
                loadCallAvatar(iSipCall, this.secondCallViews.avatar);
                // Answer and end listeners are created per call so each carries the call it acts
                // on.
                this.secondCallViews.audioButton.setOnClickListener(new CallAudioClickListener(this, iSipCall));
                this.secondCallViews.videoButton.setOnClickListener(new CallVideoClickListener(this, iSipCall));
                this.secondCallViews.endButton.setOnClickListener(new CallEndClickListener(this, iSipCall));
                updateSecondCall(iSipCall);
                updateCallState(iSipCall, this.secondCallViews.timer);
                if (((AbstractSipCall) iSipCall).callId == this.activeCallId) {
                    this.secondCallViews.container.setOnClickListener(null);
                } else {
                    this.secondCallViews.container.setOnClickListener(new CallPanelClickListener(this));
                }
                secondFound = true;
            }
        }
        // With calls in both panels, the first panel hides its own speaker and mute buttons and
        // the second panel's controls are shown instead. With only a first-panel call, the first
        // panel keeps its controls and the second panel is hidden. Any other case, including an
        // empty map, hides the first panel and shows the second.
        if (firstFound && secondFound) {
            this.firstCallViews.panel.setVisibility(View.VISIBLE);
            this.firstCallViews.speakerButton.setVisibility(View.GONE);
            this.firstCallViews.muteButton.setVisibility(View.GONE);
            this.secondCallViews.container.setVisibility(View.VISIBLE);
            this.secondCallViews.controlPanel.setVisibility(View.VISIBLE);
        } else if (firstFound) {
            this.firstCallViews.panel.setVisibility(View.VISIBLE);
            this.firstCallViews.speakerButton.setVisibility(View.VISIBLE);
            this.firstCallViews.muteButton.setVisibility(View.VISIBLE);
            this.secondCallViews.container.setVisibility(View.GONE);
            this.secondCallViews.controlPanel.setVisibility(View.GONE);
            this.mergeButton.setEnabled(false);
        } else {
            this.firstCallViews.panel.setVisibility(View.GONE);
            this.secondCallViews.container.setVisibility(View.VISIBLE);
            this.secondCallViews.controlPanel.setVisibility(View.VISIBLE);
            this.mergeButton.setEnabled(false);
        }
    }

    /**
     * Sets the second panel's answer buttons from the call's direction and state, and enables
     * merge for any call not in the incoming early state.
     */
    public final void updateSecondCall(ISipCall iSipCall) {
        AbstractSipCall sipCall = (AbstractSipCall) iSipCall;
        // An incoming call still in its early state offers an audio button, plus video only if
        // requested, and leaves merge untouched.
        if (sipCall.isIncoming() && sipCall.isEarly()) {
            // The early return leaves the merge button as it was, so an unanswered incoming call
            // cannot enable merging.
            this.secondCallViews.audioButton.setVisibility(View.VISIBLE);
            if (sipCall.videoRequested) {
                this.secondCallViews.videoButton.setVisibility(View.VISIBLE);
                return;
            } else {
                this.secondCallViews.videoButton.setVisibility(View.GONE);
                return;
            }
        }
        // Reached for outgoing calls and for answered incoming calls: the answer buttons are
        // hidden and merge becomes available.
        this.secondCallViews.audioButton.setVisibility(View.GONE);
        this.secondCallViews.videoButton.setVisibility(View.GONE);
        this.mergeButton.setEnabled(true);
    }

    /**
     * Applies a speakerphone change made elsewhere to both panels' speaker buttons.
     */
    @Override
    public void setSpeakerSelected(boolean selected) {
        this.firstCallViews.speakerButton.setSelected(selected);
        this.secondCallViews.speakerButton.setSelected(selected);
    }
}
