/*
 * Drives provisioning by activation code, starting from the authenticator's add-account intent. A
 * known code signs the device in and moves on to the contact sync options; an empty or unknown
 * code leaves an error on the code field. activationScreen plays the system's part by asking
 * AccountHelper for the add-account intent directly and starting the activity it names. After a
 * successful code, the device account, the stored user name and the auth token are all checked
 * against the backend account.
 */
package provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.netlive.pbx.R;

import app.core.contacts.auth.AccountHelper;
import backend.Store;
import unique.packagename.AppStart;
import unique.packagename.TestSupport;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.settings.SettingsManagerImpl;

/** Job 2.6 (provisioning by activation code) and 2.8 (the authenticator's intent and token). */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    static SingleActivityLogin activationScreen() {
        // The response, token type, features and options are all null; only the account type is
        // given, and the reply carries the screen's intent under KEY_INTENT.
        Bundle reply = new AccountHelper(RuntimeEnvironment.getApplication()).addAccount(
                (AccountAuthenticatorResponse) null, RuntimeEnvironment.getApplication().getString(R.string.account_type),
                null, (String[]) null, null);
        return TestSupport.start((Intent) reply.getParcelable(AccountManager.KEY_INTENT));
    }

    @Test
    public void provisionByCodeAndGetTheToken() throws Exception {
        TestSupport.useBackend();
        Store.Account a = TestSupport.backend.store.newAccount();
        a.activated = true;
        SingleActivityLogin screen = activationScreen();
        ((EditText) screen.findViewById(R.id.provisioning)).setText(a.provisioningCode);
        screen.findViewById(R.id.registration_vippie_pass_button).performClick();
        // Waits up to 10 s and gives null if nothing started, hence the assertNotNull.
        Intent next = AppStart.nextStarted(screen, 10000);
        assertNotNull(next);
        assertEquals(SynchronizationOptionsActivity.class.getName(), next.getComponent().getClassName());
        android.accounts.Account device = AccountHelper.getAccount(screen);
        assertEquals(a.login, device.name);
        assertEquals(a.login, SettingsManagerImpl.getInstance().store.settings.get("settings_key_user_name").value);
        // 2.8: the token Main asks the authenticator for is the password.
        Bundle token = new AccountHelper(screen).getAuthToken(null, device, "", null);
        assertEquals(a.sipPass, token.getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void unknownCodeIsRefused() throws Exception {
        TestSupport.useBackend();
        SingleActivityLogin screen = activationScreen();
        EditText code = screen.findViewById(R.id.provisioning);
        // First click with the field empty: the error is set at once, so it is checked without
        // waiting.
        screen.findViewById(R.id.registration_vippie_pass_button).performClick();
        assertEquals(screen.getString(R.string.registration_provisioning_miss), String.valueOf(code.getError()));
        code.setText("00000000");
        screen.findViewById(R.id.registration_vippie_pass_button).performClick();
        // The unknown code has to go to the backend, so the error appears only later; await idles
        // the looper and polls for up to 10 s.
        assertTrue(TestSupport.await(() -> screen.getString(R.string.registration_provisioning_error)
                .equals(String.valueOf(code.getError())), 10000));
        // A refused code leaves no device account behind.
        assertEquals(null, AccountHelper.getAccount(screen));
    }
}
