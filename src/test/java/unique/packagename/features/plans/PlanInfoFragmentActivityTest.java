/*
 * Tests the plan details screen buying and cancelling plans against the signed-in test account.
 * open builds a Plan, hosts it in PlanInfoFragmentActivity and returns its fragment; confirm
 * presses OK on the newest dialog; waitFor polls until the reply has been handled. Outcomes are
 * read from account.plans, from the dialogs shown and from toasts.
 */
package unique.packagename.features.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.plans.PlanInfoFragment;
import backend.Store;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PlanInfoFragmentActivityTest {

    /**
     * Polls for up to 10 s, sleeping 50 ms and then idling the main looper on each round. Unlike
     * an assertion-based wait it does not fail on timeout; it just returns and leaves the
     * assertion that follows to fail.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static PlanInfoFragment open(int id, String name, double price) {
        return open(id, name, price, false);
    }

    /**
     * Both purchased and active take the value of bought, and description repeats the name.
     */
    static PlanInfoFragment open(int id, String name, double price, boolean bought) {
        Plan plan = new Plan();
        plan.purchased = plan.active = bought;
        plan.id = id;
        plan.name = name;
        plan.description = name;
        plan.price = price;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlanInfoFragmentActivity.class)
                .putExtra("key_plan", plan);
        PlanInfoFragmentActivity host = Robolectric.buildActivity(PlanInfoFragmentActivity.class, intent).setup().get();
        // Takes the first fragment of the host as the plan fragment.
        return (PlanInfoFragment) host.getSupportFragmentManager().getFragments().get(0);
    }

    static AlertDialog confirm() {
        // Takes the newest dialog as an AlertDialog and presses its positive button; the dialog is
        // returned so callers can tell later dialogs apart from it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** 10.6: buying a paid plan with no credit shows 442 "not enough money"; a free plan is bought, then cancelled. */
    @Test
    public void buyWithoutCreditThenBuyAndCancelFreePlan() throws Exception {
        Store.Account account = TestSupport.signIn();
        String notEnough = RuntimeEnvironment.getApplication().getString(R.string.plan_info_not_enough_money);
        PlanInfoFragment paid = open(2, "Europe 300", 4.99);
        assertEquals("$4.99", paid.priceView.getText().toString());
        paid.buyButton.performClick();
        AlertDialog confirmDialog = confirm();
        // Waits for a dialog other than the confirmation whose message is the not-enough-money
        // text. String.valueOf turns a null message into "null", so the comparison does not throw.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != confirmDialog
                && notEnough.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
        assertEquals(notEnough, shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertFalse(account.plans.containsKey(2));

        PlanInfoFragment free = open(1, "Starter", 0);
        free.buyButton.performClick();
        confirm();
        waitFor(() -> account.plans.containsKey(1));
        assertTrue(account.plans.get(1).active);
        // Reopened as getPlans now reports it: purchased, active, not extendable.
        PlanInfoFragment bought = open(1, "Starter", 0, true);
        assertEquals(bought.getString(R.string.plan_info_cancel), bought.buyButton.getText().toString());
        bought.buyButton.performClick();
        AlertDialog cancelConfirm = confirm();
        // Waits until the plan is inactive and a dialog other than the cancel confirmation has
        // appeared.
        waitFor(() -> !account.plans.get(1).active && ShadowAlertDialog.getLatestDialog() != cancelConfirm);
        assertFalse(account.plans.get(1).active);
    }

    /** No reply from the server is code 999: "cannot connect" toast. */
    @Test
    public void noReplyIs999() throws Exception {
        TestSupport.signIn();
        PlanInfoFragment paid = open(2, "Europe 300", 4.99);
        // Points the web server URL at a local address where the test expects no reply.
        // refreshBaseUrl then makes the app use that address for the purchase.
        SettingsManagerImpl.getInstance().store.setStringValue("web_server_url", "http://127.0.0.1:9");
        VippieApplication.getAppState().refreshBaseUrl();
        try {
            paid.buyButton.performClick();
            confirm();
            String text = paid.getString(R.string.plan_info_cannot_connect_with_server);
            waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        } finally {
            // Runs in finally, so later tests get the backend back even if an assertion above
            // fails.
            TestSupport.useBackend();
        }
    }
}
