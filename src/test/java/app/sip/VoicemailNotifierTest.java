package app.sip;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.events.sync2.EventsSyncService;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.events.EventsContract;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipStack;

/** Job 3.15: a waiting-message count that grows brings the new voicemail in by an events sync. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailNotifierTest {

    private static boolean stored(Store.Event voicemail) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                EventsContract.Voicemails.voicemailsUri, new String[] {"source_id"}, "source_id=?",
                new String[] {Long.toString(voicemail.id)}, null)) {
            return c != null && c.getCount() == 1;
        }
    }

    @Test
    public void growingCountSyncsTheNewVoicemail() throws Exception {
        // The SIP server the server list gives (SipStack starts without the list); with it the
        // app's own registration runs, which registers the notifier.
        SettingsManagerImpl.getInstance().store.setStringValue("settings_key_sip_server", "127.0.0.1");
        SipStack.registered();
        String me = SettingsManagerImpl.getInstance().getUserName();
        Store.Event voicemail = TestSupport.backend.store.addEvent(me, "s", "v", "rs", "48500100300", "sb", "in",
                "cd", 12, "new", 1);

        // The server repeats its MWI until the app has the voicemail; only an events sync brings it in,
        // and only the first MWI the notifier hears (count 0 -> 1) starts one.
        TestSupport.await(() -> {
            PJSIPWrapper.remoteMwi("Messages-Waiting: yes\r\nVoice-Message: 1/1\r\n");
            return stored(voicemail);
        });

        // The same count starts no sync (a started one waits 3 s on the paused clock: it would be queued).
        PJSIPWrapper.remoteMwi("Messages-Waiting: yes\r\nVoice-Message: 1/2\r\n");
        PJSIPWrapper.drain();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(EventsSyncService.handler.hasMessages(0));
    }
}
