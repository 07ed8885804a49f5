/*
 * Runs ChangeNumberFragment inside a small host activity against a registered SIP stack. The test
 * picks the "PL" country, types a local number, confirms the dialog and waits for the code
 * section; the backend then holds a pending SMS tied to the signed-in login. Entering that code
 * must change the account's number and report it to the host. It must also keep the login and SIP
 * password in settings, update the registration username, remove the fragment and bring SIP
 * registration back.
 */
package app.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Store;
import com.netlive.pbx.R;
import registration.callback.CodeListener;
import unique.packagename.TestSupport;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipManager;
import unique.packagename.sip.SipStack;

/** Job 2.7: the number page in update mode changes the signed-in account's number through /spn.ashx. */
@RunWith(RobolectricTestRunner.class)
public class ChangeNumberFragmentTest {

    /** A host as the fragment asks for: a CodeListener told the new number. */
    public static class Host extends AppCompatActivity implements CodeListener,
            ChangeNumberFragment.OnChangeNumberResult {
        /**
         * Set by onNumberChanged; the test waits for it to become non-null.
         */
        String changedTo;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            // commitNow adds the fragment at once, so the test can find it by the "change" tag as
            // soon as setup returns.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ChangeNumberFragment(), "change").commitNow();
        }

        @Override public void onCode(int status) { }
        @Override public void onNumberChanged(String number) { changedTo = number; }
    }

    @Test
    public void newNumberIsVerifiedAndSaved() throws Exception {
        SipManager sip = SipStack.registered();
        Store.Account me = TestSupport.backend.store.find(SettingsManagerImpl.getInstance().getUserName());
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ChangeNumberFragment f = (ChangeNumberFragment) host.getSupportFragmentManager().findFragmentByTag("change");
        f.countrySpinner.setSelection(f.findCountryIndex("PL"));
        f.phoneNumberField.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        f.phoneNumberField.setText("604 111 222");
        f.registerButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.await(() -> f.verificationCodeSection.getVisibility() == View.VISIBLE, 10000));
        // The pending entry is keyed by the full number: "604 111 222" with the "PL" country is
        // looked up as "48604111222".
        Store.Pending sms = TestSupport.backend.store.pending.get("48604111222");
        assertEquals(me.login, sms.spnLogin);

        // Cleared so that the final await shows SIP registering again after the change.
        sip.registered = false;
        f.verificationCodeField.setText(sms.code);
        f.sendCodeButton.performClick();
        TestSupport.await(() -> host.changedTo != null);
        assertEquals("48604111222", me.number);
        assertEquals("48604111222", host.changedTo);
        SettingsManagerImpl settings = SettingsManagerImpl.getInstance();
        assertEquals(me.login, settings.getUserName());
        assertEquals(me.sipPass, settings.getPassword());
        assertEquals("48604111222", settings.getRegistrationUsername());
        // Idling lets pending main-looper work, including the fragment's removal, finish before
        // isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(f.isAdded());
        // The SIP account registers again.
        TestSupport.await(() -> sip.registered);
    }
}
