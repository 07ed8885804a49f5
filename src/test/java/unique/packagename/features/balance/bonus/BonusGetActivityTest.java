/*
 * Opens the bonus page from the account screen's get-more row and checks that it posts to the
 * backend's bonus address, captured by PostUrlWebViewShadow. The test then raises the account
 * balance on the backend and reports a finished page whose URL ends in #exit. The activity must
 * finish, and after it is destroyed the balance handler must show the new amount. Since the
 * refresh is asynchronous, the main looper is idled in a loop for up to 10 seconds.
 */
package unique.packagename.features.balance.bonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.balance.ServiceRegistry;
import app.money.FormattedAmount;
import backend.Store;
import unique.packagename.PostUrlWebViewShadow;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.features.recharge.AccountFragmentActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostUrlWebViewShadow.class)
public class BonusGetActivityTest {

    /** 10.4: "get more" on the account screen opens the bonus page; a finished #exit page closes it and refreshes the balance. */
    @Test
    public void bonusPageClosesOnExitAndRefreshesBalance() throws Exception {
        Store.Account account = TestSupport.signIn();
        AccountFragmentActivity accountScreen = Robolectric.buildActivity(AccountFragmentActivity.class).setup().get();
        accountScreen.getMoreRow.performClick();
        Intent intent = shadowOf(accountScreen).getNextStartedActivity();
        ActivityController<BonusGetActivity> controller = Robolectric.buildActivity(BonusGetActivity.class, intent).setup();
        BonusGetActivity bonus = controller.get();
        assertEquals(TestSupport.backend.url + "/bonus", PostUrlWebViewShadow.url);

        // The new balance is set before the exit page finishes, so the refresh that follows reads
        // 7.25.
        account.balance = new BigDecimal("7.25");
        shadowOf(bonus.m_webView).getWebViewClient().onPageFinished(bonus.m_webView, TestSupport.backend.url + "/bonus#exit");
        assertTrue(bonus.isFinishing());
        controller.destroy();
        ServiceRegistry registry = (ServiceRegistry) VippieApplication.getRegistry();
        // The loop ends as soon as the state reads $7.25 or the 10 s deadline passes; a null state
        // just means no refresh has arrived yet.
        long deadline = System.currentTimeMillis() + 10000;
        FormattedAmount balance;
        while (((balance = registry.balanceHandler.getBalanceState()) == null || !"$7.25".equals(balance.value))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting after the loop turns a timeout into a clear failure on the formatted value.
        assertEquals("$7.25", registry.balanceHandler.getBalanceState().value);
    }
}
