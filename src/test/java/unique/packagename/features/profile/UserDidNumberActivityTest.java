/*
 * Tests that the Settings "profile details" row opens UserDidNumberActivity for result and that
 * the number picked there is returned and saved as the display name. The test adds a DID to the
 * account and sets the own number before opening Settings, then delivers the numbers screen's
 * result back to Settings by hand.
 */
package unique.packagename.features.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.Store;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.settings.SettingsActivityTest;
import unique.packagename.settings.SettingsManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class UserDidNumberActivityTest {

    /** 9.13: Settings "profile details" lists the own number and the DIDs; a DID picked is returned (RESULT_OK) and saved as display name. */
    @Test
    public void pickedDidBecomesTheDisplayName() throws Exception {
        Store.Account account = TestSupport.signIn();
        Store.Did did = new Store.Did();
        did.number = "4930123456";
        did.country = "DE";
        did.description = "Berlin";
        did.bought = System.currentTimeMillis();
        account.dids.add(did);
        // Sets the own number, which the screen lists next to the DIDs.
        SettingsManagerImpl.getInstance().store.setStringValue("settings_key_registration_username", "4712345678");

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListAdapter headers = settings.getListView().getAdapter();
        // SettingsActivityTest.position finds the header row with this id.
        int details = SettingsActivityTest.position(headers, R.id.settings_details_pref);
        settings.getListView().performItemClick(null, details, details);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // Settings starts the numbers screen with request code 10.
        assertEquals(10, started.requestCode);

        UserDidNumberActivity numbers = Robolectric.buildActivity(UserDidNumberActivity.class, started.intent).setup().get();
        // Waits for at least two buttons, the own number and the added DID; the DID is expected
        // last.
        TestSupport.await(() -> numbers.didButtons != null && numbers.didButtons.size() >= 2);
        UserDidNumberActivity.DidNumberButton last = numbers.didButtons.get(numbers.didButtons.size() - 1);
        assertEquals(did.number, last.getText().toString());
        last.setChecked(true);
        // Finishing with a checked button sets RESULT_OK and the picked number in the result.
        numbers.finish();

        assertEquals(Activity.RESULT_OK, shadowOf(numbers).getResultCode());
        // Delivers that result to Settings with the original intent, which is what saves the
        // display name.
        shadowOf(settings).receiveResult(started.intent, shadowOf(numbers).getResultCode(), shadowOf(numbers).getResultIntent());
        assertEquals(did.number, SettingsManagerImpl.getInstance().getDisplayName());
    }
}
