/*
 * Covers what the call screen does during and after a call, using the fake PJSIP wrapper. The
 * cases are rejecting an incoming call, mute, hold and DTMF from the panel, transfer, the call
 * log, and ending only a waiting second call. connected brings an outgoing call to the confirmed
 * state with the callee's SDP answer applied, and most tests build on it. calls counts rows in the
 * calls provider by number and direction. Outbound SIP traffic is read through SipStack.sent,
 * which gives the recorded value for a method and user, or null.
 */
package unique.packagename.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import com.netlive.pbx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.TestSupport;
import unique.packagename.events.EventsContract;
import unique.packagename.sip.SipStack;

/** What happens during and after a call: reject, panel controls, transfer, the call log. */
@RunWith(RobolectricTestRunner.class)
public class CallControlsTest {

    private Application app;

    @Before
    public void registered() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        SipStack.registered();
    }

    /**
     * Unlike the boolean helper in CallActivityTest, this returns the recorded value itself, so
     * tests can compare it, for example the "486" answer code or the REFER target.
     */
    private static String sent(String method, String user) {
        return SipStack.sent(method, user);
    }

    /** An outgoing call the callee has answered, on its call screen. */
    private CallActivity connected(String callee) {
        // The host only supplies a context to start from; its next started intent is taken and
        // built into the call screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CallActivity.startCallActivity(host, SipUri.parse("sip:" + callee + "@127.0.0.1").toFormattedUri(), false);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
        // Both the call id and the INFO to the callee must exist before the remote answer is sent.
        SipStack.await("call id", () -> screen.callFragment.activeCallId >= 0 && sent("INFO", callee) != null);
        int callId = screen.callFragment.activeCallId;
        PJSIPWrapper.remoteAnswer(callId);
        // Confirmed, and the callee's SDP answer applied.
        SipStack.await("confirmed", () -> PJSIPWrapper.callState(callId) == 5 && screen.peerClient != null
                && screen.peerClient.peerConnection.getCallState() == org.webrtc.PeerConnection.CallState.UPDATE);
        return screen;
    }

    /**
     * LIKE with % on both sides matches any number that contains the login. A null cursor counts
     * as 0 rows.
     */
    private int calls(String user, String direction) {
        try (Cursor c = app.getContentResolver().query(EventsContract.Calls.callsUri,
                new String[] {"number"}, "number LIKE ? AND direction=?", new String[] {"%" + user + "%", direction},
                null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    @Test
    public void incomingCallIsRejectedBusyAndLoggedMissed() throws Exception {
        String caller = TestSupport.backend.store.newAccount().login;
        // The incoming call is raised directly, not through ringingScreen, so no drain or looper
        // idle comes before the await.
        int callId = PJSIPWrapper.remoteCall("\"" + caller + "\" <sip:" + caller + "@127.0.0.1>", false,
                CallActivityTest.OFFER);
        SipStack.await("call screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();

        // Pressing end on a ringing incoming screen rejects the call instead of sending BYE.
        screen.findViewById(R.id.active_main_call_end).performClick();

        SipStack.await("rejected", () -> PJSIPWrapper.callState(callId) == 6);
        // The recorded ANSWER value is the status code 486.
        assertEquals("486", sent("ANSWER", caller));
        // Direction "2" is the value this test expects for a missed incoming call.
        SipStack.await("missed call logged", () -> calls(caller, "2") == 1);
    }

    @Test
    public void panelMutesHoldsAndSendsDtmf() throws Exception {
        String callee = TestSupport.backend.store.newAccount().login;
        CallActivity screen = connected(callee);
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);

        screen.findViewById(R.id.active_call_toggle_mic).performClick();
        // Mute is checked on the system AudioManager and on the button's selected state.
        assertTrue(audio.isMicrophoneMute());
        assertTrue(screen.findViewById(R.id.active_call_toggle_mic).isSelected());

        screen.findViewById(R.id.active_call_toggle_hold).performClick();
        int callId = screen.callFragment.activeCallId;
        // Hold counts as done only when the wrapper recorded HOLD as "true" and the client reports
        // the call as held.
        SipStack.await("held", () -> "true".equals(sent("HOLD", callee)) && screen.sipClient.isOnHold(callId));

        ((app.call.ui.CallFragment) screen.callFragment).dialpad.onButtonUp(screen.findViewById(R.id.dialpad_btn_5));
        SipStack.await("DTMF", () -> screen.peerClient.peerConnection.getSenders().get(0).dtmf().sent.toString()
                .equals("5"));
    }

    @Test
    public void endedOutgoingCallIsLogged() throws Exception {
        String callee = TestSupport.backend.store.newAccount().login;
        CallActivity screen = connected(callee);

        screen.findViewById(R.id.active_main_call_end).performClick();

        SipStack.await("BYE", () -> sent("BYE", callee) != null);
        // Direction "0" is the value this test expects for an outgoing call.
        SipStack.await("outgoing call logged", () -> calls(callee, "0") == 1);
    }

    @Test
    public void transferToPickedContact() throws Exception {
        String callee = TestSupport.backend.store.newAccount().login;
        String target = TestSupport.backend.store.newAccount().login;
        CallActivity screen = connected(callee);

        screen.findViewById(R.id.calling_more_transfer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The transfer button must show a fragment under the extra-content tag before a contact is
        // chosen.
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("calling.extraContentFragment") != null);
        // The picker's callback with the chosen number.
        screen.onContactSelected(SipUri.parse("sip:" + target + "@127.0.0.1"), false, null);

        SipStack.await("REFER", () -> sent("REFER", callee) != null);
        assertTrue(sent("REFER", callee).contains(target));
        // Held first, then transferred.
        java.util.List<String> methods = new java.util.ArrayList<>();
        // The outbox is read under its own lock while the wrapper may still append to it. Only
        // each entry's method name is copied.
        synchronized (PJSIPWrapper.outbox) {
            for (String[] m : PJSIPWrapper.outbox) {
                methods.add(m[0]);
            }
        }
        // indexOf finds the first entry, so HOLD must be present and come before the first REFER.
        // A missing HOLD gives -1 and fails the first check.
        assertTrue(methods.indexOf("HOLD") >= 0 && methods.indexOf("HOLD") < methods.indexOf("REFER"));
    }

    /** 3.5: "end" on the second-call panel ends that (waiting) call only; the first call goes on. */
    @Test
    public void secondCallPanelEndsOnlyItsCall() throws Exception {
        String callee = TestSupport.backend.store.newAccount().login;
        String other = TestSupport.backend.store.newAccount().login;
        CallActivity screen = connected(callee);
        int first = screen.callFragment.activeCallId;
        // A second incoming call arrives while the first is confirmed.
        int second = PJSIPWrapper.remoteCall("\"" + other + "\" <sip:" + other + "@127.0.0.1>", false, CallActivityTest.OFFER);
        SipStack.await("call waiting", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The call-waiting intent is handed to the screen that is already open through
        // onNewIntent, not built into a new activity.
        screen.onNewIntent(shadowOf(app).getNextStartedActivity());
        SipStack.await("second-call panel", () -> screen.findViewById(R.id.second_call_end_btn).isShown());

        screen.findViewById(R.id.second_call_end_btn).performClick();

        // The second call must reach state 6 and its panel must be hidden (GONE).
        SipStack.await("second call ended", () -> PJSIPWrapper.callState(second) == 6
                && ((app.call.ui.CallFragment) screen.callFragment).secondCallPanel.panel.getVisibility() == android.view.View.GONE);
        // The first call stays confirmed, the screen keeps running and no BYE goes to the first
        // callee.
        assertEquals(5, PJSIPWrapper.callState(first));
        assertTrue(!screen.isFinishing() && sent("BYE", callee) == null);
    }
}
