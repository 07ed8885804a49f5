/*
 * Drives the call screen against the fake PJSIP wrapper and the SipStack test helpers. Setup
 * grants microphone and camera and registers the stack. The outgoing test starts CallActivity from
 * a host activity, waits for INVITE, the INFO offer and a call id, then answers remotely and ends
 * with BYE. ringingScreen simulates an incoming call carrying an SDP offer and builds the screen
 * from the intent the app starts. The other tests check that accepting sends an INFO answer, that
 * an unanswered call times out after 60 s of looper time, and that a contact's policy picks the
 * ringtone and vibration. The awaits treat call state 5 as confirmed and 6 as ended, as their
 * labels say.
 */
package unique.packagename.calling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import com.netlive.pbx.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.policy.db.SqlPolicyStore;
import app.sip.SipAudioManager;
import unique.packagename.TestSupport;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.VibrationPreference;
import unique.packagename.sip.SipManager;
import unique.packagename.sip.SipStack;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    private Application app;

    @Before
    public void registered() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are held before any call screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        SipStack.registered();
    }

    /**
     * True once SipStack has recorded the method for that user.
     */
    private static boolean sent(String method, String user) {
        return SipStack.sent(method, user) != null;
    }

    @Test
    public void outgoingCallDialsAndShowsCallScreen() throws Exception {
        String callee = TestSupport.backend.store.newAccount().login;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        CallActivity.startCallActivity(host, SipUri.parse("sip:" + callee + "@127.0.0.1").toFormattedUri(), false);

        // startCallActivity only queues an intent on the host. The test checks its target and
        // builds the activity from it itself.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        // The awaits follow the call's order: INVITE, then the INFO carrying the offer, then a
        // call id on the fragment.
        SipStack.await("INVITE", () -> sent("INVITE", callee));
        SipStack.await("SDP offer", () -> sent("INFO", callee));
        SipStack.await("call id", () -> screen.callFragment.activeCallId >= 0);
        int callId = screen.callFragment.activeCallId;
        assertTrue(PJSIPWrapper.callUri(callId).contains(callee));

        PJSIPWrapper.remoteAnswer(callId);
        SipStack.await("confirmed", () -> PJSIPWrapper.callState(callId) == 5);
        screen.findViewById(R.id.active_main_call_end).performClick();
        SipStack.await("BYE", () -> sent("BYE", callee));
    }

    /**
     * A minimal audio-only SDP offer with one opus payload, setup actpass, ICE credentials and a
     * sha-256 fingerprint. CallControlsTest uses it as the remote offer too.
     */
    static final String OFFER = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendrecv\r\n"
            + "a=rtpmap:111 opus/48000/2\r\na=setup:actpass\r\na=ice-ufrag:abcd\r\na=ice-pwd:0123456789abcdef012345\r\n"
            + "a=fingerprint:sha-256 00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF\r\n";

    private CallActivity ringingScreen(String caller) {
        int callId = PJSIPWrapper.remoteCall("\"" + caller + "\" <sip:" + caller + "@127.0.0.1>", false, OFFER);
        PJSIPWrapper.drain(); // the call and its offer (INFO) are both delivered
        shadowOf(Looper.getMainLooper()).idle();
        // peek waits without consuming the intent; getNextStartedActivity then takes it.
        SipStack.await("call screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        // The incoming intent must carry call type 0 and the same call id the wrapper returned for
        // the remote call.
        assertEquals(0, intent.getIntExtra("EXTRA_CALL_TYPE", -1));
        assertEquals(callId, intent.getIntExtra("EXTRA_CALL_ID", -1));
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    @Test
    public void incomingCallIsAnswered() throws Exception {
        String caller = TestSupport.backend.store.newAccount().login;
        CallActivity screen = ringingScreen(caller);
        int callId = screen.getIntent().getIntExtra("EXTRA_CALL_ID", -1);

        screen.findViewById(R.id.active_main_accept_call).performClick();

        SipStack.await("answered", () -> PJSIPWrapper.callState(callId) == 5);
        SipStack.await("SDP answer", () -> sent("INFO", caller));
    }

    /** 3.4, 3.12: an incoming call left unanswered rings from its screen's start, with no 180 sent, and is torn down after 60 s. */
    @Test
    public void unansweredIncomingCallRingsUntilItTimesOut() throws Exception {
        SipAudioManager audio = ((SipManager) SipManager.getInstance()).audioManager;
        String caller = TestSupport.backend.store.newAccount().login;
        // Two calls the caller gave up on before: this one is the stack's third call.
        for (int i = 0; i < 2; i++) {
            // Each earlier call is hung up from the remote side with 487 right after it is
            // offered, with no SDP.
            PJSIPWrapper.remoteHangup(PJSIPWrapper.remoteCall("<sip:" + caller + "@127.0.0.1>", false, null), 487, "");
        }
        PJSIPWrapper.drain();
        // Intents started by those two calls are cleared, so ringingScreen's peek sees only the
        // third call.
        shadowOf(app).clearNextStartedActivities();
        // The ringtone outlasts the 60 s wait: Robolectric's looping player posts its completion
        // twice on every loop, so a short looping tone floods the main looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120_000, 0));
        CallActivity screen = ringingScreen(caller);
        int callId = screen.getIntent().getIntExtra("EXTRA_CALL_ID", -1);

        SipStack.await("ringing", () -> audio.ringThread != null && audio.ringThread.running);
        assertNull(SipStack.sent("INFO", caller)); // no answer before it is accepted
        // Advances the main looper by the full 60 s of virtual time, which should fire the
        // screen's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        SipStack.await("timed out", () -> PJSIPWrapper.callState(callId) == 6 && screen.isFinishing());
        // Tearing the call down must also clear the ring thread, not just stop it.
        assertNull(audio.ringThread);
    }

    /** 3.12: a synced contact whose own notification settings (custom on) give a ringtone and long call vibration rings with both. */
    @Test
    public void callersCustomCallVibrationReachesTheRinger() throws Exception {
        SipAudioManager audio = ((SipManager) SipManager.getInstance()).audioManager;
        // Non-digits are stripped, so an extension written as "*101" becomes "101".
        String caller = TestSupport.newUser("Ann").ext.replaceAll("[^0-9]", ""); // she calls from her extension
        TestSupport.syncContacts();
        Policy policy = new Policy(caller, 0); // under the call URI's user
        policy.enableCustomNotification = true;
        policy.callRingtone = "content://media/internal/audio/media/12";
        policy.callVibrate = VibrationPreference.Type.TYPE_LONG;
        // The policy is saved before the call arrives, so the ringer can read it when it starts.
        new SqlPolicyStore().save(policy);

        ringingScreen(caller);

        SipStack.await("ringing", () -> audio.ringThread != null && audio.ringThread.running);
        assertEquals(policy.getSoundUri(), audio.ringThread.ringtoneUri);
        // The vibrator's last pattern must equal the long type's timing array.
        assertArrayEquals(VibrationPreference.Type.TYPE_LONG.vibrationTimeParrent, shadowOf(audio.vibrator).getPattern());
    }
}
