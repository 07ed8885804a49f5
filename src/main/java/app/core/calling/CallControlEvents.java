package app.core.calling;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import org.webrtc.RendererCommon;

/**
 * What the call fragments ask of the call screen that hosts them (CallActivity): answer, end,
 * hold, transfer, audio routing, camera and capture, DTMF, adding and merging calls.
 */
public interface CallControlEvents {
    void onAcceptCall(int callId, boolean video);

    void onAnswerCall(boolean video);

    void onRejectCall(int callId);

    void onDeclineCall(int callId);

    void onHangUp(int callId);

    void onDisconnectAll();

    /** Returns the new hold state of the active call. */
    boolean onToggleHold();

    void onTransferCall(int callId);

    void onAddCall();

    void onConference();

    void onToggleSpeaker();

    boolean isSpeakerphoneOn();

    void setMicrophoneMute(boolean mute);

    boolean isMicrophoneMuted();

    void onCameraSwitch();

    void onSendDtmf(String tones);

    void onVideoScalingSwitch(RendererCommon.ScalingType scalingType);

    void onCaptureFormatChange(int width, int height, int framerate);

    void onCallMediaStateChange(int callId, boolean enabled);

    void onUpdateCallVideo(int callId, boolean enabled);

    void onMessagePicked(SipUri uri, Contact contact);
}
