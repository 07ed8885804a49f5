/*
 * Tests the invite screen in two flows after sign-in. In the first, the contact button starts a
 * picker for a result; answering it with a SipUri under "uri" must start an SMS intent. In the
 * second, the share button must open an alert dialog. Both flows check that the invite text
 * includes the app link.
 */
package unique.packagename.features.tellfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.netlive.pbx.R;

import unique.packagename.TestSupport;

/** Job 8.7: invite a friend by SMS — pick a number, the SMS app opens on smsto: with the invite text. */
@RunWith(RobolectricTestRunner.class)
public class TellFriendActivityTest {

    @Test
    public void pickedNumberGetsTheInviteSms() throws Exception {
        TestSupport.signIn();
        TellFriendActivity tell = Robolectric.buildActivity(TellFriendActivity.class).setup().get();
        tell.findViewById(R.id.tell_friends_contact).performClick();
        Intent pick = shadowOf(tell).getNextStartedActivityForResult().intent;

        // The picker answer is built from a SipUri holding only the number. The cast selects the
        // Parcelable overload of putExtra.
        Intent picked = new Intent().putExtra("uri", (android.os.Parcelable) new SipUri("48601234567", null, null, null));
        shadowOf(tell).receiveResult(pick, Activity.RESULT_OK, picked);
        Intent sms = shadowOf(tell).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The smsto: data carries the picked user part unchanged, with no plus added.
        assertEquals("smsto:48601234567", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("https://app.example/"));
    }

    /** Facebook invite: the share button opens the share dialog with the invite text and link. */
    @Test
    public void shareOpensTheFacebookShareDialog() throws Exception {
        TestSupport.signIn();
        TellFriendActivity tell = Robolectric.buildActivity(TellFriendActivity.class).setup().get();
        tell.findViewById(R.id.tell_friends_share).performClick();
        // The share dialog is taken as the newest alert dialog Robolectric recorded, so no other
        // dialog may open after the click.
        android.app.AlertDialog share = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(share).getMessage().toString().contains("https://app.example/"));
    }
}
