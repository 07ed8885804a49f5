/*
 * Tests the check rate screen against the fake backend's rate service. Each test signs in, and two
 * of them put a balance on the backend account and load it through the registry's BalanceHandler
 * so the screen can show the minutes it buys. The screen then gets a prefix, either as an intent
 * extra or typed and submitted with the button. Replies arrive off the main thread, so each test
 * waits, idling the main looper, until the destination or rate view is filled.
 */
package unique.packagename.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.balance.ServiceRegistry;
import app.money.FormattedAmount;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.BalanceHandler;

@RunWith(RobolectricTestRunner.class)
public class CheckrateActivityTest {

    /** 10.2: the rate service started with the app gives a number's rate and the minutes the balance buys. */
    @Test
    public void numberRateFromRateService() throws Exception {
        Store.Account account = TestSupport.signIn();
        account.balance = new BigDecimal("2");
        BalanceHandler balance = (BalanceHandler) ((ServiceRegistry) VippieApplication.getRegistry()).balanceHandler;
        // fetchBalance pulls the account's balance from the backend into the handler, which the
        // duration figure depends on.
        balance.fetchBalance(account.login, account.sipPass, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckrateActivity.class)
                .putExtra("EXTRA_PREFIX", "int4412345");
        CheckrateActivity activity = Robolectric.buildActivity(CheckrateActivity.class, intent).setup().get();
        // Polls for up to 10 seconds, idling the main looper after each 50 ms sleep so replies
        // posted to it are applied.
        long deadline = System.currentTimeMillis() + 10000;
        while (activity.rateView.getText().length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("United Kingdom", activity.destinationView.getText().toString());
        assertEquals("0.015", activity.rateView.getText().toString());
        // The expected figures match balance over rate: 2 / 0.015 is about 133.3, shown as 133
        // min.
        assertEquals("133 min", activity.durationView.getText().toString());
    }

    /** 8.6: a prefix typed on the screen shows its destination, rate and the minutes the balance buys. */
    @Test
    public void typedPrefixShowsDestinationRateAndDuration() throws Exception {
        Store.Account account = TestSupport.signIn();
        account.balance = new BigDecimal("3");
        BalanceHandler balance = (BalanceHandler) ((ServiceRegistry) VippieApplication.getRegistry()).balanceHandler;
        balance.fetchBalance(account.login, account.sipPass, null);
        CheckrateActivity activity = Robolectric.buildActivity(CheckrateActivity.class).setup().get();
        activity.prefixEdit.setText("1416");
        activity.checkrateButton.performClick();
        TestSupport.await(() -> activity.destinationView.getText().length() > 0);
        assertEquals("Canada - Toronto", activity.destinationView.getText().toString());
        assertEquals("0.012", activity.rateView.getText().toString());
        // Here 3 / 0.012 gives exactly 250.
        assertEquals("250 min", activity.durationView.getText().toString());
    }

    /** Only the answer for the prefix asked last is shown, whichever reply comes first. */
    @Test
    public void onlyTheLastAskedPrefixIsShown() throws Exception {
        TestSupport.signIn();
        CheckrateActivity activity = Robolectric.buildActivity(CheckrateActivity.class).setup().get();
        activity.prefixEdit.setText("44");
        // A first request is left in flight before a second prefix is asked for.
        activity.checkrateButton.performClick();
        activity.prefixEdit.setText("1416");
        activity.checkrateButton.performClick();
        TestSupport.await(() -> activity.destinationView.getText().length() > 0);
        // After the first text appears, a further wait and idle gives a late reply for "44" time
        // to land, so the check also covers that reply arriving second.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Canada - Toronto", activity.destinationView.getText().toString());
    }
}
