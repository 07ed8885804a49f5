/*
 * Runs the real SIP path for typing notices. After resetting the static SIP and contact state, it
 * signs in, adds Ann on the backend and runs a contacts sync so she is known. It then walks the
 * launch intent into the tabs, starts SipService and waits for registration. Finally it opens
 * Ann's chat, injects remote INFO bodies from her SIP address through PJSIPWrapper, and waits for
 * the header's typing view to show on start and hide on stop. The @After step releases the SIP
 * stack again.
 */
package unique.packagename.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unique.packagename.TestSupport.await;

import android.content.Context;
import android.content.SyncResult;
import android.view.View;

import com.jalvatra.contacts.Phone;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contacts.StringUtil;
import app.core.contacts.auth.AccountHelper;
import app.push.error.PJSIPManager;
import app.sipservice.SipService;
import backend.Store;
import contacts.sync.ContactsSyncAdapter;
import unique.packagename.AppStart;
import unique.packagename.TestSupport;
import unique.packagename.sip.SipManager;

/** Job 4.15: the peer's typing INFO shows the indicator in the chat header; "stop" brings the presence line back. */
@RunWith(RobolectricTestRunner.class)
public class TypingIndicatorTest {

    @After
    public void stopSip() throws Exception {
        // JUnit runs this even when the test fails, so a started stack is released before the next
        // test.
        PJSIPManager.release();
        PJSIPWrapper.reset();
    }

    @Test
    public void peerTypingShowsInTheHeader() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // a fresh process: no SIP stack left from an earlier test
        PJSIPManager.release();
        PJSIPWrapper.reset();
        // These statics are cleared together with the stack, so the init below starts from scratch
        // rather than reusing earlier objects.
        StringUtil.contactRepository = null;
        SipService.inited = false;
        SipManager.instance = null;
        TestSupport.signIn();
        Store.Account ann = TestSupport.backend.store.newAccount();
        ann.activated = true;
        ann.profile.put("fn", "Ann");
        // The sync adapter runs directly on the app's account, so Ann is in the contacts before
        // her chat opens.
        new ContactsSyncAdapter(app, true).onPerformSync(AccountHelper.getAccount(app), null, null, null, new SyncResult());

        AppStart.walk(AppStart.launchIntent(), 4); // the tabs listen for SIP INFO
        SipService.init(app);
        assertTrue(await(PJSIPManager::isRegistered));

        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.createIntent(app, new Phone(ann.login, "", 2, "", false), null)).setup().get();
        View typing = chat.actionBarView.typingCountView;
        assertEquals(View.GONE, typing.getVisibility());

        // The From user is Ann's login, the same number the chat was opened for.
        String from = "\"Ann\" <sip:" + ann.login + "@sip.test>";
        PJSIPWrapper.remoteInfo(from, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>start</typing_state></info>\r\n");
        assertTrue(await(() -> typing.getVisibility() == View.VISIBLE));
        PJSIPWrapper.remoteInfo(from, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>stop</typing_state></info>\r\n");
        assertTrue(await(() -> typing.getVisibility() == View.GONE));
    }
}
