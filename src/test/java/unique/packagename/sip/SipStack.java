package unique.packagename.sip;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import app.push.error.PJSIPManager;
import app.sip.manager.SipServersManager;
import app.sipservice.SipService;
import unique.packagename.TestSupport;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.VippieApplication;

/** What the SIP and call tests share: a fresh stack, a registered one, and waiting on callbacks. */
public final class SipStack {

    private SipStack() {
    }

    /** A fresh stack: the app's statics outlive Robolectric's per-test application. */
    public static void fresh() {
        SipService.finishThread();
        PJSIPWrapper.reset();
        SipManager.instance = null;
        SipServersManager.instance = null;
        // Local broadcasts of an earlier test's application (its call screens) must not hear this one.
        try {
            java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
            lbm.setAccessible(true);
            lbm.set(null, null);
            java.lang.reflect.Field early = SipRTCClient.class.getDeclaredField("earlySdpReceiver");
            early.setAccessible(true);
            early.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        VippieApplication.failedRegisterAttempts = 0;
        // As on a device: unbinding a connection that was never bound throws, with no callback.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        // Tones and ringtones play from the app's raw resources: a second of sound each.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Signs in and starts the stack the way the app does, until the account is registered. */
    public static SipManager registered() throws Exception {
        fresh();
        TestSupport.signIn();
        // No server list: fetching it restarts the stack with its TURN server while the test runs
        // (SipManagerTest covers the list and that restart).
        SettingsManagerImpl.getInstance().store.settings.get("settings_key_turn_from_api_disabled").setBooleanValue(true);
        VippieApplication.registerSip();
        SipManager manager = (SipManager) SipManager.getInstance();
        await("registration", () -> manager.registered && SipService.isInited() && PJSIPManager.isRegistered());
        PJSIPWrapper.drain();
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /** Polls until cond holds, delivering the stand-in's callbacks and idling the main looper. */
    public static void await(String what, BooleanSupplier cond) {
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

    /** The first request of the method to the user the stand-in sent, as its body text; null if none. */
    public static String sent(String method, String user) {
        synchronized (PJSIPWrapper.outbox) {
            for (String[] m : PJSIPWrapper.outbox) {
                if (m[0].equals(method) && m[1].contains(user)) {
                    return String.valueOf(m[2]);
                }
            }
        }
        return null;
    }
}
