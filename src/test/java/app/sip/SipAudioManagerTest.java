/*
 * Places an outgoing call from a registered SIP stack to a new backend account and follows
 * SipAudioManager's tone player. The call screen is built from the intent that
 * CallActivity.startCallActivity started. The test waits for the player to play the dialing
 * resource, then has the remote side answer the screen's active call and waits for the player to
 * be cleared.
 */
package app.sip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;
import com.netlive.pbx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.TestSupport;
import unique.packagename.calling.CallActivity;
import unique.packagename.sip.SipManager;
import unique.packagename.sip.SipStack;

@RunWith(RobolectricTestRunner.class)
public class SipAudioManagerTest {

    /** A ringing outgoing call plays the dialing tone until it is answered. */
    @Test
    public void dialingToneUntilAnswered() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        SipManager manager = SipStack.registered();
        SipAudioManager audio = manager.audioManager;
        String callee = TestSupport.backend.store.newAccount().login;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CallActivity.startCallActivity(host, SipUri.parse("sip:" + callee + "@127.0.0.1").toFormattedUri(), false);
        // The intent the host started is taken from its shadow and used to build CallActivity, so
        // the screen gets exactly what startCallActivity put in it.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();

        SipStack.await("dialing tone", () -> audio.beepPlayer != null && audio.beepPlayer.isPlaying());
        // The player's data source is compared with one built from the raw dialing resource's URI,
        // so the check fails if a different sound is playing.
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                audio.getResourceUri(R.raw.dialing)), shadowOf(audio.beepPlayer).getDataSource());

        int callId = screen.callFragment.activeCallId;
        PJSIPWrapper.remoteAnswer(callId);
        SipStack.await("tone stopped", () -> audio.beepPlayer == null);
    }
}
