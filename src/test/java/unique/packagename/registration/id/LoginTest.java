/*
 * Robolectric tests of LoginActivity against the fake backend. Before each test, an activated ID
 * account is seeded with a username, e-mail and password derived from its login. The submit helper
 * fills the fragment's fields, taps the login button and returns the next started intent, or
 * nothing if none starts. The tests cover a login by e-mail that creates the device account and
 * stores the SIP credentials, server reply codes shown as a field error or toast, a login by phone
 * number that hands over to the SMS sign-up, and an activation deep link. Some tests edit the
 * shared account object between submits, so the server answers differently each time.
 */
package unique.packagename.registration.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.netlive.pbx.R;

import app.core.contacts.auth.AccountHelper;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.fragment.SingleActivityRegistration;
import unique.packagename.settings.SettingsManagerImpl;

/** Jobs 2.4 (log in by e-mail or number) and 2.5 (activation link) through LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    Store.Account account;

    @Before
    public void seedIdAccount() throws Exception {
        TestSupport.useBackend();
        // The fields are written while holding the store's monitor, the same lock the activation
        // test takes when it edits the account.
        synchronized (TestSupport.backend.store) {
            account = TestSupport.backend.store.newAccount();
            account.username = "user" + account.login;
            account.email = account.username + "@example.com";
            account.idPass = "secret-" + account.login;
            account.activated = true;
        }
    }

    static LoginFragment fragment(LoginActivity activity) {
        return (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.login_fragment);
    }

    /**
     * Waits up to 10000 ms for a started activity; tests that need a next screen assert it is not
     * null.
     */
    static Intent submit(LoginActivity activity, String login, String password) {
        LoginFragment f = fragment(activity);
        f.loginInput.setText(login);
        f.passwordInput.setText(password);
        activity.findViewById(R.id.registration_vippie_pass_button).performClick();
        return unique.packagename.AppStart.nextStarted(activity, 10000);
    }

    @Test
    public void logInByEmailCreatesTheAccount() throws Exception {
        LoginActivity activity = TestSupport.loginScreen();
        Intent next = submit(activity, account.email, account.idPass);
        assertNotNull("no screen after login", next);
        assertEquals(SynchronizationOptionsActivity.class.getName(), next.getComponent().getClassName());
        // The device account is named by the login, not by the e-mail used to sign in.
        assertEquals(account.login, AccountHelper.getAccount(RuntimeEnvironment.getApplication()).name);
        assertEquals(account.login, SettingsManagerImpl.getInstance().store.settings.get("settings_key_user_name").value);
        // The stored SIP password is sipPass, not the idPass typed at login.
        assertEquals(account.sipPass, SettingsManagerImpl.getInstance().store.settings.get("settings_key_password").value);
    }

    @Test
    public void loginReplyCodes() throws Exception {
        LoginActivity activity = TestSupport.loginScreen();
        LoginFragment f = fragment(activity);
        // 406: wrong password, shown on the login field.
        submit(activity, account.email, "wrong");
        // A wrong password is reported as an error on the login field with the
        // wrong-user-or-password text.
        assertTrue(TestSupport.await(() -> f.loginInput.getError() != null, 10000));
        assertEquals(activity.getString(R.string.registration_wrong_user_pass), f.loginInput.getError().toString());
        // 400: nobody of that name, the same.
        f.loginInput.setError(null);
        submit(activity, "nobody@example.com", "x");
        assertTrue(TestSupport.await(() -> f.loginInput.getError() != null, 10000));
        // 445: not activated yet.
        account.activated = false;
        submit(activity, account.email, account.idPass);
        assertTrue(TestSupport.await(() -> activity.getString(R.string.registration_not_activated)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        // 451: five other devices already.
        account.activated = true;
        // Five other device entries are added before the next attempt; the too-many-devices toast
        // is then expected.
        for (int i = 0; i < 5; i++) {
            account.devices.add("other-" + i);
        }
        submit(activity, account.email, account.idPass);
        assertTrue(TestSupport.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals(
                activity.getString(R.string.registration_too_many_devices, activity.getString(R.string.app_name))), 10000));
        // None of the failed attempts may leave a device account behind.
        assertEquals(null, AccountHelper.getAccount(activity));
    }

    @Test
    public void logInByNumberWaitsForTheSmsCode() throws Exception {
        LoginActivity activity = TestSupport.loginScreen();
        // A number with a plus and spaces and an empty password goes to the SMS sign-up instead of
        // a password login.
        Intent next = submit(activity, "+48 601 234 567", "");
        assertNotNull(next);
        assertEquals(SingleActivityRegistration.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("registration_state_extra", 0));
        // The pending entry is keyed by digits only: "+48 601 234 567" becomes "48601234567".
        assertNotNull(TestSupport.backend.store.pending.get("48601234567"));
    }

    @Test
    public void activationLinkActivatesTheAccount() throws Exception {
        synchronized (TestSupport.backend.store) {
            account.activated = false;
            account.activationCode = "654321";
        }
        // The activation code travels as the "code" query parameter of the link set as the intent
        // data.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .setData(Uri.parse("https://example.com/activate?code=654321"));
        LoginActivity activity = TestSupport.start(link);
        // Both the account flag in the store and the confirmation toast must change within 10000
        // ms each.
        assertTrue(TestSupport.await(() -> account.activated, 10000));
        assertTrue(TestSupport.await(() -> activity.getString(R.string.registration_activated_with_link)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
    }
}
