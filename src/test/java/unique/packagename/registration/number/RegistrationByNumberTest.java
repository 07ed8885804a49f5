/*
 * Robolectric tests of the sign-up by phone number. A fake SMS content provider is registered
 * under the "sms" authority, and it and the backend are reset before each test. Each flow starts
 * on the login screen, where the password-lost link opens SingleActivityRegistration. askForSms
 * picks Poland, types the number and confirms the SMS dialog. The tests cover the full path from
 * code entry to the device account and Main, a number typed with its own country code, the code
 * read from an incoming SMS, local and server errors, and the static normaliser. SmsProvider is
 * what the app's SMS reading queries, and its insert notifies observers so the app sees new
 * messages.
 */
package unique.packagename.registration.number;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.netlive.pbx.R;

import app.core.activation.ActivationCodeReader;
import app.core.contacts.auth.AccountHelper;
import backend.Store;
import unique.packagename.AppStart;
import unique.packagename.TestSupport;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.fragment.SingleActivityRegistration;
import unique.packagename.registration.id.LoginActivity;
import unique.packagename.registration.id.LoginFragment;

/** Jobs 2.1 (register by number) and 2.2 (verify the code, create the account), and their rules. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationByNumberTest {

    /** The phone's SMS store: inbox rows (address, body), read by the app's SMS observers. */
    public static class SmsProvider extends ContentProvider {
        /**
         * Static, so every provider instance and the test share one list; setUp clears it so tests
         * do not see each other's messages.
         */
        static final List<String[]> inbox = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // New rows go to the front so queries return the newest message first.
            inbox.add(0, new String[] {values.getAsString("address"), values.getAsString("body")});
            // notifyChange on the inserted Uri is what wakes any ContentObserver registered for
            // it, such as the app's SMS observers.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] sms : inbox) {
                // When arguments are given, the first one is compared with the sender address and
                // rows from other senders are dropped.
                if (args != null && !args[0].equals(sms[0])) continue;
                // A selection starting with "body like" is imitated by requiring CODE_TEXT in the
                // body; any other selection is ignored.
                if (selection != null && selection.startsWith("body like") && !sms[1].contains(ActivationCodeReader.CODE_TEXT)) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // Each requested column is filled: address and body from the row, type as 1,
                    // and every other column as 0; a projection of "_id" and "body" gives 0 and
                    // the body.
                    row[i] = "address".equals(projection[i]) ? sms[0] : "body".equals(projection[i]) ? sms[1]
                            : "type".equals(projection[i]) ? 1 : 0;
                }
                c.addRow(row);
            }
            return c;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.useBackend();
        SmsProvider.inbox.clear();
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
    }

    /** Login screen: a number typed, "password lost" opens the number page of the sign-up. */
    public static SingleActivityRegistration numberPage(String typed) throws Exception {
        // The number is typed into the login field before the password-lost link is tapped; the
        // started intent must be the registration screen, which is then launched.
        LoginActivity login = TestSupport.loginScreen();
        LoginFragment lf = (LoginFragment) login.getSupportFragmentManager().findFragmentById(R.id.login_fragment);
        lf.loginInput.setText(typed);
        login.findViewById(R.id.registration_login_password_lost).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SingleActivityRegistration.class.getName(), next.getComponent().getClassName());
        return TestSupport.start(next);
    }

    static RegistrationFragment fragment(SingleActivityRegistration host) {
        for (androidx.fragment.app.Fragment f : host.getSupportFragmentManager().getFragments()) {
            // Only a resumed RegistrationFragment is accepted, so a page the pager keeps but is
            // not showing is skipped.
            if (f instanceof RegistrationFragment && f.isResumed()) return (RegistrationFragment) f;
        }
        throw new AssertionError("no number page");
    }

    /** Country Poland, the number typed, Continue, Yes in the SMS dialog. */
    static RegistrationFragment askForSms(SingleActivityRegistration host, String number) {
        RegistrationFragment f = fragment(host);
        f.countrySpinner.setSelection(f.findCountryIndex("PL"));
        // The field is focused and the looper idled before the text is set, so work posted by the
        // focus change has run.
        f.phoneNumberField.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        f.phoneNumberField.setText(number);
        f.registerButton.performClick();
        // The register click shows a confirmation dialog; its positive button sends the SMS
        // request.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return f;
    }

    @Test
    public void registerByNumberAndVerifyTheCode() throws Exception {
        SingleActivityRegistration host = numberPage("601234567");
        RegistrationFragment f = askForSms(host, "601 234 567");
        // The code section becomes visible only after the server has accepted the request.
        assertTrue(TestSupport.await(() -> f.verificationCodeSection.getVisibility() == View.VISIBLE, 10000));
        // The key is country code plus digits: Poland and "601 234 567" give "48601234567".
        Store.Pending sms = TestSupport.backend.store.pending.get("48601234567");
        assertNotNull("step 1 did not reach the server", sms);
        // The presenter keeps the reply "201" in its prefs under the full number.
        assertEquals("201", f.presenter2.prefs.getString("48601234567", null));

        // 2.2: the code as the SMS brings it.
        f.verificationCodeField.setText(sms.code);
        f.sendCodeButton.performClick();
        Intent next = AppStart.nextStarted(host, 10000);
        assertEquals(SynchronizationOptionsActivity.class.getName(), next.getComponent().getClassName());
        Store.Account created = TestSupport.backend.store.byNumber("48601234567");
        android.accounts.Account device = AccountHelper.getAccount(host);
        assertEquals(created.login, device.name);
        // The server-issued SIP password has 13 characters and is the same password stored for the
        // device account.
        assertEquals(13, created.sipPass.length());
        assertEquals(created.sipPass, AccountManager.get(host).getPassword(device));

        SynchronizationOptionsActivity sync = TestSupport.start(next);
        sync.findViewById(R.id.sync_continue).performClick();
        assertEquals(unique.packagename.Main.class.getName(),
                shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
    }

    /** 2.1: a number typed with its country code and spaces picks that country and asks for the SMS. */
    @Test
    public void numberWithCountryCodeAndSpaces() throws Exception {
        // No country is chosen here; the "+44" in the field must select it, and spaces are dropped
        // to give the key "447700900123".
        RegistrationFragment f = fragment(numberPage("447700900123"));
        f.phoneNumberField.requestFocus();
        f.phoneNumberField.setText("+44 7700 900123");
        f.registerButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.await(() -> TestSupport.backend.store.pending.get("447700900123") != null, 10000));
    }

    @Test
    public void smsFromTheAppFillsTheCode() throws Exception {
        SingleActivityRegistration host = numberPage("602345678");
        RegistrationFragment f = askForSms(host, "602345678");
        assertTrue(TestSupport.await(() -> f.verificationCodeSection.getVisibility() == View.VISIBLE, 10000));
        String code = TestSupport.backend.store.pending.get("48602345678").code;
        // The app's label is used as the sender, because the message from "Bank" with the same
        // marker text must be ignored.
        String label = host.getApplicationInfo().loadLabel(host.getPackageManager()).toString();
        ContentValues other = new ContentValues();
        other.put("address", "Bank");
        other.put("body", ActivationCodeReader.CODE_TEXT + " 9999");
        host.getContentResolver().insert(Telephony.Sms.CONTENT_URI, other);
        // 600 ms of looper time lets the observer handle the insert; the field must still be empty
        // after the other sender's SMS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("", f.verificationCodeField.getText().toString());
        ContentValues sms = new ContentValues();
        sms.put("address", label);
        // The code is surrounded by other words, so the reader has to pick it out after CODE_TEXT.
        sms.put("body", "Hello. " + ActivationCodeReader.CODE_TEXT + " " + code + " thanks");
        host.getContentResolver().insert(Telephony.Sms.CONTENT_URI, sms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(code, f.verificationCodeField.getText().toString());
    }

    @Test
    public void wrongCodeAndNumberLength() throws Exception {
        SingleActivityRegistration host = numberPage("603456789");
        RegistrationFragment f = fragment(host);
        f.phoneNumberField.requestFocus();
        f.phoneNumberField.setText("1234");
        // "1234" is too short and is refused on the phone with the wrong-length error, which is
        // cleared before the valid request.
        f.registerButton.performClick();
        assertEquals(host.getString(R.string.registration_wrong_number_length), String.valueOf(f.phoneNumberField.getError()));
        f.phoneNumberField.setError(null);
        askForSms(host, "603456789");
        assertTrue(TestSupport.await(() -> f.verificationCodeSection.getVisibility() == View.VISIBLE, 10000));
        // Not four digits: refused on the phone.
        f.verificationCodeField.setText("123");
        f.sendCodeButton.performClick();
        assertNotNull(f.verificationCodeField.getError());
        // Four digits, but not the SMS code: 405 from the server, no account.
        String code = TestSupport.backend.store.pending.get("48603456789").code;
        // Always sends a four-digit code that differs from the real one: "1001" when the code is
        // "1000", otherwise "1000".
        f.verificationCodeField.setText(code.equals("1000") ? "1001" : "1000");
        f.sendCodeButton.performClick();
        // The server counts one failed attempt on the pending entry and answers with the
        // wrong-code toast.
        assertTrue(TestSupport.await(() -> TestSupport.backend.store.pending.get("48603456789").attempts == 1, 10000));
        assertTrue(TestSupport.await(() -> host.getString(R.string.registration_wrong_authorisation_code)
                .equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())), 10000));
        // No device account may exist after the wrong code.
        assertNull(AccountHelper.getAccount(host));
    }

    @Test
    public void numberNormalising() {
        // A leading plus, "00" or trunk "0" is removed together with the country code:
        // "0048601234567" and "0601234567" both give "601234567", and "0112125550100" with code
        // "1" gives "2125550100".
        assertEquals("601234567", RegistrationFragment.normalizeNumber("+48 601 234 567", "48"));
        assertEquals("601234567", RegistrationFragment.normalizeNumber("0048601234567", "48"));
        assertEquals("601234567", RegistrationFragment.normalizeNumber("0601234567", "48"));
        assertEquals("2125550100", RegistrationFragment.normalizeNumber("0112125550100", "1"));
        // Countries with a trunk prefix keep their code.
        assertEquals("393471234567", RegistrationFragment.normalizeNumber("+39 347 123 4567", "39"));
    }
}
