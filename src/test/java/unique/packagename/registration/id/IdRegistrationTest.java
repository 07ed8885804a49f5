/*
 * Helpers and a test for the ID page of the sign-up against the fake backend. idPage switches the
 * registration pager to that page, submit fills it in and taps next, and toast waits for a given
 * toast text. The test registers a new ID, checks what the server stored, then submits a taken ID
 * and a taken e-mail. It finally feeds two more reply codes straight to the presenter and checks
 * the toast each one shows.
 */
package unique.packagename.registration.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.netlive.pbx.R;

import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.registration.fragment.SingleActivityRegistration;
import unique.packagename.registration.number.RegistrationByNumberTest;

/** Job 2.3: the ID page of the sign-up, and the server's answers to it. */
@RunWith(RobolectricTestRunner.class)
public class IdRegistrationTest {

    /**
     * Switches to page 0 without smooth scrolling and idles the looper so the page fragment is
     * attached before the fragment list is searched.
     */
    static RegistrationFragment idPage(SingleActivityRegistration host) {
        host.pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (androidx.fragment.app.Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof RegistrationFragment) return (RegistrationFragment) f;
        }
        throw new AssertionError("no ID page");
    }

    /**
     * Both password fields get the same value, so the confirmation check passes and only the login
     * and e-mail change between calls.
     */
    static void submit(RegistrationFragment f, String user, String email) {
        f.userLoginInput.setText(user);
        f.passwordInput.setText("Secret123");
        f.passwordConfirmInput.setText("Secret123");
        f.emailInput.setText(email);
        f.nextButton.performClick();
    }

    /**
     * String.valueOf turns a missing toast into "null" instead of throwing; on timeout this
     * returns false and the caller's assertTrue fails.
     */
    static boolean toast(String text) {
        return TestSupport.await(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000);
    }

    @Test
    public void registerAnIdAccount() throws Exception {
        // The registration host is reached through the number page helper of the number sign-up
        // test.
        SingleActivityRegistration host = RegistrationByNumberTest.numberPage("604000000");
        RegistrationFragment f = idPage(host);
        submit(f, "newuser7", "newuser7@example.com");
        // Waits both for the account in the store and for a dialog that is showing, within 10000
        // ms.
        assertTrue(TestSupport.await(() -> TestSupport.backend.store.byUsername("newuser7") != null
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Store.Account a = TestSupport.backend.store.byUsername("newuser7");
        assertNotNull(a);
        assertEquals("newuser7@example.com", a.email);
        // The assertion message names the reason an activation code must be set on the stored
        // account.
        assertNotNull("activation code e-mailed", a.activationCode);

        // 408 the ID is taken, 409 the e-mail is taken.
        submit(f, "newuser7", "other7@example.com");
        assertTrue(toast(host.getString(R.string.registration_used_vippie_id, host.getString(R.string.app_name))));
        submit(f, "another7", "newuser7@example.com");
        assertTrue(toast(host.getString(R.string.registration_used_email)));
        // 410 (an address the server refuses) and no answer at all ("001").
        f.registrationPresenter.handleRegisterResponse("410", "x", "y", "z");
        assertTrue(toast(host.getString(R.string.registration_incorrect_email)));
        f.registrationPresenter.handleRegisterResponse("001", "x", "y", "z");
        assertTrue(toast(host.getString(R.string.registration_problem_with_internet_connection)));
    }
}
