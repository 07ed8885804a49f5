/*
 * Adds one number to the signed-in account on the test backend and walks the numbers screen
 * through keeping it, removing it and then trying to buy one. waitFor lets background requests
 * finish by sleeping and idling the main looper. latestMessage reads the text of the newest alert
 * dialog. Each step therefore waits on a visible change: a fresh adapter, a shown message or a
 * switched section.
 */
package unique.packagename.features.did;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Store;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DidActivityTest {

    /**
     * Polls every 50 ms for at most 10 seconds and returns quietly on timeout, leaving the
     * following assertions to fail.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String latestMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Returns null when no dialog has been shown yet, so the wait conditions can call equals
        // on the expected string.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** 10.7: own numbers listed; keep leaves the number, remove gives it up; then the buy flow answers 442. */
    @Test
    public void numbersKeepRemoveThenBuyWithoutCredit() throws Exception {
        Store.Account account = TestSupport.signIn();
        Store.Did did = new Store.Did();
        did.number = "4420123456";
        did.country = "GB";
        did.description = "London";
        account.dids.add(did);
        DidActivity activity = Robolectric.buildActivity(DidActivity.class, new Intent()).setup().get();
        waitFor(() -> activity.didAdapter != null && !activity.didAdapter.isEmpty());
        assertEquals(View.VISIBLE, activity.numbersSection.getVisibility());

        // Edit mode shows a remove button in each row of the numbers list.
        shadowOf(activity).clickMenuItem(R.id.action_did_edit);
        shadowOf(Looper.getMainLooper()).idle();
        activity.numbersList.getChildAt(0).findViewById(R.id.did_number_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The adapter is replaced when the list reloads, so a different instance signals that the
        // keep request has been answered.
        Object firstAdapter = activity.didAdapter;
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();          // keep
        waitFor(() -> activity.didAdapter != firstAdapter);
        assertEquals(1, account.dids.size());
        assertEquals(1, activity.didAdapter.getCount());

        // Edit mode is set directly on the current adapter and the list redrawn, so the row shows
        // its remove button again.
        activity.didAdapter.editMode = true;
        activity.didAdapter.notifyDataSetChanged();
        activity.numbersList.getChildAt(0).findViewById(R.id.did_number_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String removed = activity.getString(R.string.did_number_removed);
        // Removing the last number switches the screen to the buy flow; selectedMode 2 with both
        // country and area adapters loaded marks that switch as done.
        waitFor(() -> removed.equals(latestMessage()) && activity.countryAdapter != null
                && activity.areaAdapter != null && activity.selectedMode == 2);
        assertTrue(account.dids.isEmpty());
        assertEquals(View.VISIBLE, activity.buySection.getVisibility());

        activity.orderButtonHolder.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String insufficient = activity.getString(R.string.did_insufficient_funds);
        // Confirming the order for an account without enough credit makes the backend refuse, and
        // the screen shows its insufficient-funds message.
        waitFor(() -> insufficient.equals(latestMessage()));
        assertEquals(insufficient, latestMessage());
        // The refused order leaves the account with no numbers.
        assertTrue(account.dids.isEmpty());
    }
}
