/*
 * Feeds server contact commands to the registered CommandHandlers as SIP messages would deliver
 * them, and checks their effect on a synced contact's phone labels. Before each test a user is
 * signed in and a second activated backend user, Ann, is created. sync() runs the contacts sync
 * adapter for the device account, which brings Ann in as a contact. labels() reads the label of
 * each phone row whose data_sync1 is Ann's login, so the tests see the marks a command adds or
 * removes.
 */
package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import android.content.SyncResult;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.contacts.auth.AccountHelper;
import backend.Store;
import contacts.sync.ContactsSyncAdapter;
import unique.packagename.TestSupport;

/** Server contact commands as the SIP pager hands them to the registered handlers (7.12). */
@RunWith(RobolectricTestRunner.class)
public class SiplinkCommandHandlerTest {

    Context app;
    Store.Account ann;

    @Before
    public void syncedUser() throws Exception {
        TestSupport.signIn();
        app = RuntimeEnvironment.getApplication();
        ann = TestSupport.backend.store.newAccount();
        ann.activated = true;
        ann.profile.put("fn", "Ann");
    }

    void sync() {
        new ContactsSyncAdapter(app, true).onPerformSync(AccountHelper.getAccount(app), null, null, null,
                new SyncResult());
    }

    /** As PJSIPManager's pager listener: the first handler that knows the body consumes it. */
    void pager(String body) {
        // Only the first handler that recognises the body handles it, so the order of
        // CommandRegistry.handlers decides; a body no handler knows is dropped.
        for (CommandHandler handler : CommandRegistry.handlers) {
            if (handler.isSiplinkCommand(body)) {
                handler.handleCommand(app, "sip:server", body);
                return;
            }
        }
    }

    /** The labels of Ann's phone rows (her login and her extension). */
    List<String> labels() {
        List<String> out = new ArrayList<>();
        // Rows are matched on data_sync1 holding Ann's login, which finds both of her phone rows.
        try (Cursor c = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.LABEL}, "data_sync1 = ?",
                new String[] {ann.login}, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    @Test
    public void blockedAndUnblockedCommandsMarkThePhoneLabel() {
        // Before the first contacts sync has finished, commands are ignored.
        pager("SIPLINK_COMMAND:contacts add:{\"blocked\":\"" + ann.login + "\"}");
        sync();
        String plain = "NetLive:" + ann.login;
        // Two rows, one for the login and one for the extension, each with the plain label.
        assertEquals(List.of(plain, plain), labels());

        pager("SIPLINK_COMMAND:contacts add:{\"blocked\":\"" + ann.login + "\"}");
        // Blocking adds a ":B" suffix; only the presence of a marked row is checked, not which
        // one.
        assertTrue(labels().toString(), labels().contains(plain + ":B"));
        // The contact's default phone is also flagged verified after the command.
        assertTrue(((ContactsDao) StringUtil.provider).fetchContact(ann.login, "", true).getDefaultPhone().verified);
        // The mixed-case "Contacts Add" is still recognised, and unblocking restores the plain
        // label on both rows.
        pager("SIPLINK_COMMAND:Contacts Add:{\"unblocked\":\"" + ann.login + "\"}");
        assertEquals(List.of(plain, plain), labels());
    }
}
