/*
 * Tests the feedback dialog end to end: opening the activity marks the feedback request as shown
 * in the settings store. Text typed into the dialog and confirmed is sent to the fake backend. The
 * test waits for the thank-you toast, then checks the last stored feedback entry and that the
 * activity finishes.
 */
package unique.packagename.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Store;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.settings.SettingsManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /** 9.14: feedback typed in the dialog is sent to /nc.ashx; the request is marked shown; the user is thanked. */
    @Test
    public void sendsFeedback() throws Exception {
        Store.Account account = TestSupport.signIn();
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, new Intent()).setup().get();
        // The setting is written when the activity is created, before any feedback is typed.
        assertEquals("true", SettingsManagerImpl.getInstance().store.settings.get("feedback_request_shown").value);
        // The dialog's custom view is the EditText itself, so it is cast directly.
        EditText text = (EditText) shadowOf(activity.dialog).getView();
        text.setText("Works well");
        activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String thanks = activity.getString(R.string.registration_we_will_get);
        long deadline = System.currentTimeMillis() + 10000;
        // Sending completes off the main thread, so the toast is polled for up to 10 seconds,
        // idling the main looper between 50 ms sleeps.
        while (!thanks.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(thanks, ShadowToast.getTextOfLatestToast());
        // The newest entry is read, holding the sender's login at index 0 and the typed text at
        // index 1.
        String[] sent = TestSupport.backend.store.feedback.get(TestSupport.backend.store.feedback.size() - 1);
        assertEquals(account.login, sent[0]);
        assertEquals("Works well", sent[1]);
        // After a successful send the activity closes itself.
        assertTrue(activity.isFinishing());
    }
}
