/*
 * Checks how a push token is sent to the backend and kept in settings. The first test delivers a
 * new token through FirebaseMessagingService.deliverNewToken and pumps the main looper until the
 * stored setting holds it, then checks that the server saw it with an "fcm:" prefix. The second
 * runs RegistrationTask directly with a wrong password. It expects the error callback, the old
 * stored token untouched, and no server account holding the new token.
 */
package app.push.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import app.preferences.SettingsStore;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.settings.SettingsManagerImpl;

/** Job 13.4: a new push token goes to /pn.ashx and is kept only when the server answers "200". */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    /**
     * Reads the stored token from the settings map's value field directly.
     */
    private static String kept() {
        return SettingsManagerImpl.getInstance().store.settings.get("settings_key_push_reg_id").value;
    }

    @Test
    public void newTokenIsUploadedAndKept() throws Exception {
        Store.Account me = TestSupport.signIn();
        // get() blocks until delivery completes. The loop then idles the main looper for up to 10
        // seconds until the token appears in settings.
        FirebaseMessagingService.deliverNewToken(RuntimeEnvironment.getApplication(), "token-A").get();
        long end = System.currentTimeMillis() + 10000;
        while (!"token-A".equals(kept()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("token-A", kept());
        assertEquals("fcm:token-A", me.pushToken);
    }

    @Test
    public void tokenRefusedByTheServerIsNotKept() throws Exception {
        TestSupport.signIn();
        SettingsStore store = SettingsManagerImpl.getInstance().store;
        store.settings.get("settings_key_push_reg_id").value = "old";
        store.settings.get("settings_key_password").value = "wrong";   // the server answers 401
        final AtomicReference<String> outcome = new AtomicReference<>();
        // run() is called directly on the test thread, and the outcome the callbacks recorded is
        // read right after it returns.
        new RegistrationTask("token-B", new RegistrationCallback() {
            public void onError() { outcome.set("error"); }
            public void onResult(String message) { outcome.set(message); }
            public void onSuccess() { outcome.set("success"); }
        }, true, null).run();
        assertEquals("error", outcome.get());
        assertEquals("old", kept());
        assertTrue(TestSupport.backend.store.accounts.values().stream().noneMatch(a -> "fcm:token-B".equals(a.pushToken)));
    }
}
