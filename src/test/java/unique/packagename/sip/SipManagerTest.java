package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import app.core.contacts.auth.AccountHelper;
import app.push.error.PJSIPManager;
import app.sip.manager.SipServersManager;
import unique.packagename.Main;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SipManagerTest {

    @Before
    public void freshStack() {
        SipStack.fresh();
    }

    @Test
    public void registerSipRegistersAndStoresWasRegistered() throws Exception {
        TestSupport.signIn();
        SettingsManagerImpl settings = SettingsManagerImpl.getInstance();

        VippieApplication.registerSip();

        SipManager manager = (SipManager) SipManager.getInstance();
        SipStack.await("registration", () -> manager.registered);
        assertTrue(PJSIPManager.isRegistered());
        assertTrue(settings.store.settings.get("settings_key_was_registered").getBooleanValue());
        SipStack.await("server list", () -> !SipServersManager.getInstance().turnServer.isEmpty());
        assertEquals("127.0.0.1:3478", SipServersManager.getInstance().turnServer);
    }

    @Test
    public void refusedRegistrationRemovesAccountAndRelaunchesMain() throws Exception {
        TestSupport.signIn();
        PJSIPWrapper.refuseRegistration(true);
        Application app = RuntimeEnvironment.getApplication();

        VippieApplication.registerSip();

        SipStack.await("account removed", () -> !AccountHelper.hasAccount(app));
        SipStack.await("Main relaunched", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && Main.class.getName().equals(next.getComponent().getClassName());
        });
        assertFalse(((SipManager) SipManager.getInstance()).registered);
    }
}
