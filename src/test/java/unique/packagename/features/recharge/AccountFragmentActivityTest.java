/*
 * Tests the account screen: it shows the balance the server gives and its three rows start the
 * numbers, rates and get-more screens.
 */
package unique.packagename.features.recharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.features.balance.bonus.BonusGetActivity;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.rates.RatesActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentActivityTest {

    /** 10.1: the account screen shows the balance the server gives and its rows open the other screens. */
    @Test
    public void showsBalanceAndOpensRows() throws Exception {
        Store.Account account = TestSupport.signIn();
        // A balance of 12.5 should be shown with two decimals, as "$12.50".
        account.balance = new BigDecimal("12.5");
        AccountFragmentActivity activity = Robolectric.buildActivity(AccountFragmentActivity.class,
                new Intent()).setup().get();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until the text matches; contentEquals compares the CharSequence
        // from getText directly.
        while (!"$12.50".contentEquals(activity.balanceText.getText()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("$12.50", activity.balanceText.getText().toString());

        // Each click starts one activity, and getNextStartedActivity takes them in the order they
        // were started.
        activity.numbersRow.performClick();
        assertEquals(DidActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.ratesRow.performClick();
        assertEquals(RatesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.getMoreRow.performClick();
        assertEquals(BonusGetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
