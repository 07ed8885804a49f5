/*
 * Tests that the plans link opens the plans host, lists the plans loaded from the backend and, on
 * a tap, starts the plan details screen with the tapped plan.
 */
package unique.packagename.features.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.plans.PlansFragment;
import unique.packagename.TestSupport;
import unique.packagename.util.LinkActions;

@RunWith(RobolectricTestRunner.class)
public class PlansFragmentActivityTest {

    /** 10.5: the "plans" link opens the plans host, which lists /pl.ashx getPlans; a tap opens the plan. */
    @Test
    public void plansLinkListsPlansAndOpensOne() throws Exception {
        TestSupport.signIn();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The link is run with a null second argument; the host activity it starts is then built
        // from the intent it recorded.
        LinkActions.LinkPlans.execute(from, null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        PlansFragmentActivity host = Robolectric.buildActivity(PlansFragmentActivity.class, intent).setup().get();
        PlansFragment fragment = (PlansFragment) host.getSupportFragmentManager().getFragments().get(0);
        // Polls for up to 10 s until the adapter exists. On timeout the loop just ends, and
        // getCount then throws on the null adapter.
        long deadline = System.currentTimeMillis() + 10000;
        while (fragment.adapter == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, fragment.adapter.getCount());
        // Position 1 is the second of the three plans listed.
        Plan plan = (Plan) fragment.adapter.getItem(1);
        assertEquals("Europe 300", plan.name);
        assertEquals(4.99, plan.price, 0.001);

        ListView list = fragment.getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent info = shadowOf(host).getNextStartedActivity();
        assertEquals(PlanInfoFragmentActivity.class.getName(), info.getComponent().getClassName());
        // The tapped plan travels as the parcelable "key_plan"; its id must match the row that was
        // tapped.
        Plan sent = info.getParcelableExtra("key_plan");
        assertNotNull(sent);
        assertEquals(plan.id, sent.id);
    }
}
