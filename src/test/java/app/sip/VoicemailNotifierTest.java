package app.sip;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.events.sync2.EventsSyncService;
import unique.packagename.sip.SipStack;

@RunWith(RobolectricTestRunner.class)
public class VoicemailNotifierTest {

    private static boolean syncQueued() {
        return EventsSyncService.handler != null && EventsSyncService.handler.hasMessages(0);
    }

    @Test
    public void growingVoicemailCountStartsEventsSync() throws Exception {
        SipStack.registered();
        if (EventsSyncService.handler != null) {
            EventsSyncService.handler.removeMessages(0);
        }

        PJSIPWrapper.remoteMwi("Messages-Waiting: yes\r\nVoice-Message: 2/5\r\n");
        SipStack.await("sync started", VoicemailNotifierTest::syncQueued);

        // The same or a lower count, or a body without a count, starts nothing.
        EventsSyncService.handler.removeMessages(0);
        PJSIPWrapper.remoteMwi("Messages-Waiting: yes\r\nVoice-Message: 2/6\r\n");
        PJSIPWrapper.remoteMwi("Messages-Waiting: yes\r\nVoice-Message: 1/6\r\n");
        PJSIPWrapper.remoteMwi("Messages-Waiting: no\r\n");
        PJSIPWrapper.drain();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(syncQueued());

        PJSIPWrapper.remoteMwi("Messages-Waiting: yes\r\nVoice-Message: 3/7\r\n");
        SipStack.await("sync started again", VoicemailNotifierTest::syncQueued);
    }
}
