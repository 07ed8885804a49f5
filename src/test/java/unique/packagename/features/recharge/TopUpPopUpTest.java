/*
 * Drives the top-up flow end to end under Robolectric. A signed-in account fires the topup link
 * action from a bare activity, and the intent that action starts is used to build TopUpPopUp.
 * PostUrlWebViewShadow records the page load in its static url and body fields, which the test
 * reads to check the posted login. After the server-side balance is changed, the #exit URL is fed
 * to the web view client, which must finish the popup. The registry's balance handler is then
 * polled until it reports the new formatted amount.
 */
package unique.packagename.features.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import unique.packagename.util.LinkActions;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostUrlWebViewShadow.class)
public class TopUpPopUpTest {

    /** 10.3: the "topup" link opens the page with l=<login> posted; #exit closes it and the balance is refreshed. */
    @Test
    public void topUpLinkPostsLoginAndExitRefreshesBalance() throws Exception {
        Store.Account account = TestSupport.signIn();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Passing null as the second argument still starts the popup, as the next started activity
        // shows.
        LinkActions.LinkTopup.execute(from, null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<TopUpPopUp> controller = Robolectric.buildActivity(TopUpPopUp.class, intent).setup();
        TopUpPopUp popup = controller.get();
        assertEquals(TestSupport.backend.url + "/topup", PostUrlWebViewShadow.url);
        assertEquals("l=" + account.login, new String(PostUrlWebViewShadow.body, "UTF-8"));

        // The balance is changed in the backend store before #exit, so the later check can only
        // see $3.00 if the balance is read again after the popup closes.
        account.balance = new BigDecimal("3");
        shadowOf(popup.webView).getWebViewClient().shouldOverrideUrlLoading(popup.webView,
                TestSupport.backend.url + "/topup#exit");
        assertTrue(popup.isFinishing());
        controller.destroy();
        ServiceRegistry registry = (ServiceRegistry) VippieApplication.getRegistry();
        // The refresh arrives asynchronously. Each pass sleeps 50 ms and drains the main looper so
        // posted work is delivered. After 10 seconds the loop gives up, so a missing refresh fails
        // on the final assertion instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        FormattedAmount balance;
        while (((balance = registry.balanceHandler.getBalanceState()) == null || !"$3.00".equals(balance.value))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("$3.00", registry.balanceHandler.getBalanceState().value);
    }
}
