package unique.packagename.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.TestSupport;
import unique.packagename.sip.SipStack;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    private Application app;

    @Before
    public void registered() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        SipStack.registered();
    }

    private static boolean sent(String method, String user) {
        synchronized (PJSIPWrapper.outbox) {
            for (String[] m : PJSIPWrapper.outbox) {
                if (m[0].equals(method) && m[1].contains(user)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void outgoingCallDialsAndShowsCallScreen() throws Exception {
        String callee = TestSupport.backend.store.newAccount().login;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        CallActivity.startCallActivity(host, SipUri.parse("sip:" + callee + "@127.0.0.1").toFormattedUri(), false);

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        SipStack.await("INVITE", () -> sent("INVITE", callee));
        SipStack.await("SDP offer", () -> sent("INFO", callee));
        assertNotNull(screen.callFragment);
    }
}
