/*
 * Feeds VIEW intents built from link strings to PushUtils.handleDeepLink from a plain host
 * activity, then reads back the activities the handler started. It checks which links count as
 * handled and that profile_details starts the tabs screen and then the details screen. It also
 * checks the extras the message and voicemail links put on the intents they start.
 */
package unique.packagename.service.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.features.profile.DetailsActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/** The link rules of PushUtils.handleDeepLink and LinkActions. */
@RunWith(RobolectricTestRunner.class)
public class LinkParsingTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /**
     * A null link gives an intent with no data, which the handler must report as not handled.
     */
    private boolean open(String link) {
        return MyFirebaseMessagingService.PushUtils.handleDeepLink(activity,
                new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link)));
    }

    /** The latest activity started (Robolectric hands them out newest first). */
    private String next() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void longestNameWinsAndUnknownOrEmptyLinksAreNotHandled() {
        // This link starts two activities, so both are taken off in turn, leaving nothing queued
        // for the next link.
        assertTrue(open("vippiePbxOHN://profile_details"));
        assertEquals(DetailsActivity.class.getName(), next());   // the latest start comes first
        assertEquals(TabsFragmentActivity.class.getName(), next());

        assertTrue(open("vippiePbxOHN://dialpad"));
        // With both profile starts already consumed, null here shows that the dialpad link counts
        // as handled yet starts no activity.
        assertNull(next());
        assertFalse(open("vippiePbxOHN://nothing"));
        assertFalse(open(null));
    }

    @Test
    public void messageLinkTakesDigitsOfTheNumberAndTheText() {
        // Per the checks below, only the digits 486012 of the number survive, AMP in the text
        // comes back as "&", and the type parameter changes neither value.
        assertTrue(open("vippiePbxOHN://message?number=+48 601-2&text=hiAMPyou&type=paid"));
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), chat.getComponent().getClassName());
        SipUri uri = chat.getParcelableExtra("EXTRA_URI");
        assertEquals("486012", uri.getUser());
        assertTrue(uri.external);
        assertEquals("hi&you", chat.getStringExtra("EXTRA_TEXT"));
    }

    @Test
    public void calllogAndVoicemailLinksPickTabAndFilter() {
        open("vippiePbxOHN://voicemail");
        Intent tabs = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabsFragmentActivity.Tabs.TAB_CALLSLOG.value, tabs.getIntExtra("start_tab_extra", -1));
        // Both extras are read with -1 as the default, so a missing extra cannot pass for the
        // calls-log tab or filter 4.
        assertEquals(4, tabs.getIntExtra("start_filter_extra", -1));
    }
}
