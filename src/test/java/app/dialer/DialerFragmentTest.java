/*
 * Robolectric tests of the dialer reached from the Calls tab. Setup signs in, pauses SIP and opens
 * the tabs on the call log. It clicks the log's floating button and builds the dialer from the
 * intent that click started. tap presses keys with synthetic touch-down and touch-up events, type
 * maps characters to key ids, and shown reads the number field. The tests check an in-app call for
 * a typed number, a native call for a star-hash code, recall of the last number on an empty call,
 * and the rate line for a recalled number.
 */
package app.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.netlive.pbx.R;

import java.time.Duration;

import app.calllog.CallLogFragment;
import app.preferences.SettingsStore;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.dialer.DialerFragmentActivity;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.tabs.TabsFragmentActivity;

/** Job 8.5: the dialer opened from the Calls tab; typed numbers call in the app, special ones natively. */
@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {

    /**
     * The dialer built in setup; every helper looks up views on it.
     */
    private Activity dialer;

    @Before
    public void openDialerFromTheCallsTab() throws Exception {
        TestSupport.signIn();
        VippieApplication.setSipPaused(true);
        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class, TabsFragmentActivity.createIntent(
                RuntimeEnvironment.getApplication(), TabsFragmentActivity.Tabs.TAB_CALLSLOG)).setup().get();
        ((CallLogFragment) tabs.tabsAdapter.getItem(2)).recentsFab.performClick();
        // Robolectric only records the started intent, so setup builds that intent into a real
        // dialer activity.
        Intent open = shadowOf(tabs).getNextStartedActivity();
        dialer = Robolectric.buildActivity(DialerFragmentActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        android.view.View key = dialer.findViewById(id);
        // Keys get a touch down and a touch up 10 ms later instead of performClick, so handlers
        // bound to touch events run. The looper is then idled so the key's effect is visible.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            // Digit keys are found by name at runtime, as dialpad_btn_ followed by the digit; star
            // and hash have their own ids.
            tap(c == '*' ? R.id.dialpad_btn_ast : c == '#' ? R.id.dialpad_btn_hash
                    : dialer.getResources().getIdentifier("dialpad_btn_" + c, "id", dialer.getPackageName()));
        }
    }

    private String shown() {
        // Keeps only digits, star, hash and plus, so separators inserted while formatting do not
        // affect comparisons.
        return ((TextView) dialer.findViewById(R.id.dialpad_number)).getText().toString().replaceAll("[^0-9*#+]", "");
    }

    @Test
    public void typedNumberIsCalledInTheApp() {
        type("48601234567");
        assertEquals("48601234567", shown());
        tap(R.id.dialpad_btn_dialer_call);
        Intent call = shadowOf(dialer).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // With a default of false, this passes only when the external extra is present and true.
        assertTrue(call.getBooleanExtra("EXTRA_CALL_EXTERNAL", false));
    }

    @Test
    public void specialNumberGoesToThePhoneAndEmptyCallRecallsTheLastNumber() {
        // CALL_PHONE is granted so the dialer may start a native call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        type("*100#");
        tap(R.id.dialpad_btn_dialer_call);
        Intent call = shadowOf(dialer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // A hash must be escaped inside a URI, so the data is decoded before comparing.
        assertEquals("tel:*100#", android.net.Uri.decode(call.getData().toString()));

        // Five backspaces clear the five typed characters.
        for (int i = 0; i < 5; i++) {
            tap(R.id.dialpad_btn_bckspace);
        }
        assertEquals("", shown());
        // Pressing call with an empty field refills it with the last number dialled.
        tap(R.id.dialpad_btn_dialer_call);
        assertEquals("*100#", shown());
    }

    /** The number an empty call recalls gets its own rate line (a user in Brazil dials Poland). */
    @Test
    public void recalledNumberShowsItsRate() {
        SettingsStore.Setting country = SettingsManagerImpl.getInstance().store.settings.get("settings_key_country_code");
        // Changes the shared country setting in place; the finally block sets it back to empty so
        // later tests are unaffected.
        country.value = "55";
        try {
            type("0048601234567");
            tap(R.id.dialpad_btn_dialer_call);
            // Thirteen backspaces clear all thirteen characters of the number.
            for (int i = 0; i < 13; i++) {
                tap(R.id.dialpad_btn_bckspace);
            }
            tap(R.id.dialpad_btn_dialer_call);
            assertEquals("0048601234567", shown());
            TextView rate = dialer.findViewById(R.id.dialpad_checkrate);
            // Moves the main looper clock 2.1 s forward so delayed rate work can run, then polls
            // up to ten seconds for the text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            assertTrue(TestSupport.await(() -> rate.getText().toString().startsWith("Poland"), 10000));
        } finally {
            country.value = "";
        }
    }
}
