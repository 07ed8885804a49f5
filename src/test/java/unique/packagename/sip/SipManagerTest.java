package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.core.contacts.auth.AccountHelper;
import app.push.error.PJSIPManager;
import app.sip.manager.SipServersManager;
import app.sipservice.SipService;
import unique.packagename.Main;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SipManagerTest {

    static void await(String what, BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            PJSIPWrapper.drain();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A fresh stack: the app's statics outlive Robolectric's per-test application. */
    @Before
    public void freshStack() {
        SipService.finishThread();
        PJSIPWrapper.reset();
        SipManager.instance = null;
        // As on a device: unbinding a connection that was never bound throws, with no callback.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
    }

    @Test
    public void registerSipRegistersAndStoresWasRegistered() throws Exception {
        TestSupport.signIn();
        SettingsManagerImpl settings = SettingsManagerImpl.getInstance();

        VippieApplication.registerSip();

        SipManager manager = (SipManager) SipManager.getInstance();
        await("registration", () -> manager.registered);
        assertTrue(PJSIPManager.isRegistered());
        assertTrue(settings.store.settings.get("settings_key_was_registered").getBooleanValue());
        await("server list", () -> !SipServersManager.getInstance().turnServer.isEmpty());
        assertEquals("127.0.0.1:3478", SipServersManager.getInstance().turnServer);
    }

    @Test
    public void refusedRegistrationRemovesAccountAndRelaunchesMain() throws Exception {
        TestSupport.signIn();
        PJSIPWrapper.refuseRegistration(true);
        Application app = RuntimeEnvironment.getApplication();

        VippieApplication.registerSip();

        await("account removed", () -> !AccountHelper.hasAccount(app));
        await("Main relaunched", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && Main.class.getName().equals(next.getComponent().getClassName());
        });
        assertFalse(((SipManager) SipManager.getInstance()).registered);
    }
}
