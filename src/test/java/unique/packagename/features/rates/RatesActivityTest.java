/*
 * Tests the rates screen. The first test picks a country and waits for the rates loaded from the
 * backend. The second feeds replies straight to the presenter's handleResponse and checks how the
 * lists and headers react to replies with data, with no lists, and with null.
 */
package unique.packagename.features.rates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.rates.ui.RateEntry;
import app.rates.ui.RatesLoader;
import unique.packagename.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class RatesActivityTest {

    /** 10.2: picking a country lists its call and SMS rates from /rates.ashx. */
    @Test
    public void countryPickListsRates() throws Exception {
        TestSupport.signIn();
        RatesActivity activity = Robolectric.buildActivity(RatesActivity.class, new Intent()).setup().get();
        // Selecting the spinner row for "gb" starts the rates request.
        activity.countrySpinner.setSelection(activity.findCountryPosition("gb"));
        long deadline = System.currentTimeMillis() + 10000;
        // Waits until the first call rate belongs to the United Kingdom, so rates left over from
        // an earlier selection do not pass. On timeout the loop just ends, and the assertions
        // below fail.
        while ((activity.callRatesAdapter.isEmpty()
                || !"United Kingdom".equals(((RateEntry) activity.callRatesAdapter.getItem(0)).country)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Picking the country also sets its dialing code.
        assertEquals("44", activity.countryCode);
        RateEntry call = (RateEntry) activity.callRatesAdapter.getItem(0);
        RateEntry sms = (RateEntry) activity.smsRatesAdapter.getItem(0);
        assertEquals("United Kingdom", call.country);
        assertEquals("$0.015", call.rate);
        assertEquals("$0.040", sms.rate);
        assertEquals(View.VISIBLE, activity.smsRatesHeader.getVisibility());
    }

    /** An empty reply or none at all clears the lists and hides both headers. */
    @Test
    public void emptyOrMissingReplyClearsLists() throws Exception {
        TestSupport.signIn();
        RatesActivity activity = Robolectric.buildActivity(RatesActivity.class, new Intent()).setup().get();
        RatesLoader loader = activity.presenter;
        // One call rate and an empty SMS list: the call list gets one row and the SMS header is
        // hidden.
        loader.handleResponse("{\"cr\":[{\"d\":\"X\",\"r\":\"1\"}],\"sr\":[]}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.callRatesAdapter.getCount());
        assertEquals(View.GONE, activity.smsRatesHeader.getVisibility());
        // A reply with neither list clears the call list and hides its header.
        loader.handleResponse("{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.callRatesAdapter.isEmpty());
        assertEquals(View.GONE, activity.callRatesHeader.getVisibility());
        // A null reply also leaves the call list empty.
        loader.handleResponse(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.callRatesAdapter.isEmpty());
    }
}
