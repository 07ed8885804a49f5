/*
 * Drives the QR login screen end to end. Tapping the scan button must start a scan activity for
 * result. A scanned value handed back as SCAN_RESULT must then make the backend bind that web
 * session to the signed-in login. TestSupport.await waits for the session to appear in the store
 * before the login is compared.
 */
package app.qrlogin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backend.Store;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.features.qrCode.LoginViaQrCodeActivity;

/** Job 2.9: the QR code scanned on the web login screen signs that web session in as the user. */
@RunWith(RobolectricTestRunner.class)
public class QrLoginFragmentTest {

    @Test
    public void scannedCodeSignsTheWebSessionIn() throws Exception {
        Store.Account me = TestSupport.signIn();
        LoginViaQrCodeActivity screen = TestSupport.start(
                new Intent(RuntimeEnvironment.getApplication(), LoginViaQrCodeActivity.class));
        screen.findViewById(R.id.web_scan_qr).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());

        // Answering with the intent the screen itself started routes the result to the request the
        // screen made.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "web-session-42"));
        TestSupport.await(() -> TestSupport.backend.store.webSessions.containsKey("web-session-42"));
        assertEquals(me.login, TestSupport.backend.store.webSessions.get("web-session-42"));
    }
}
