/*
 * Robolectric tests of the chat options fragment. `chatOptions` reaches it the way a user would:
 * it syncs contacts, opens the chat with a new account and clicks the header. It then builds the
 * contact info activity from the started intent and waits for the policy fragment. One test mutes
 * through the period dialog, checks the end date and visible date view, then unmutes. The other
 * checks that muting does not overwrite a changed "save incoming media" choice.
 */
package unique.packagename.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.TestSupport.await;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.jalvatra.contacts.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.chat.options.ChatMuteDialogFragment;
import app.core.contacts.auth.AccountHelper;
import backend.Store;
import contacts.sync.ContactsSyncAdapter;
import unique.packagename.TestSupport;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.messages.MessagesFragmentActivity;

/** Job 4.17: the chat options' mute switch mutes the chat for the chosen period, and unmutes. */
@RunWith(RobolectricTestRunner.class)
public class PolicyOptionsChatFragmentTest {

    @Test
    public void muteSwitchMutesForSevenDaysAndUnmutes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.signIn();
        // The account is activated because the backend's contact replies skip accounts that are
        // not.
        Store.Account ann = TestSupport.backend.store.newAccount();
        ann.activated = true;
        ann.profile.put("fn", "Ann");
        PolicyOptionsChatFragment options = chatOptions(app, ann);

        // Checking the switch opens the period dialog as a child fragment tagged
        // "MUTE_DIALOG_TAG". The idle lets that transaction commit before the fragment is looked
        // up.
        options.muteSwitch.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ChatMuteDialogFragment dialogFragment = (ChatMuteDialogFragment)
                options.getChildFragmentManager().findFragmentByTag("MUTE_DIALOG_TAG");
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        android.widget.ListView periods = dialog.findViewById(com.netlive.pbx.R.id.list_view);
        // The view is null, and position 1 with id 1 is the second period in the list.
        periods.performItemClick(null, 1, 1); // 7 days
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(options.policy.isMuted());
        // Whole days are found by integer division by 86400000 ms. A mute set for 7 days is a
        // little less than 7 days away by the time of the check, for example 604799995 ms, which
        // divides down to 6.
        assertEquals(6, (options.policy.mute.getTime() - System.currentTimeMillis()) / 86400000L);
        assertEquals(View.VISIBLE, options.muteDate.getVisibility());

        // Unmuting opens no dialog. The policy and the date view change at once, with no looper
        // idle in between.
        options.muteSwitch.setChecked(false);
        assertFalse(options.policy.isMuted());
        assertEquals(View.GONE, options.muteDate.getVisibility());
    }

    /** Turning "save incoming media" over, then muting, keeps the new media setting stored. */
    @Test
    public void mutingKeepsTheSaveIncomingMediaChoice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.signIn();
        Store.Account ann = TestSupport.backend.store.newAccount();
        ann.activated = true;
        PolicyOptionsChatFragment options = chatOptions(app, ann);

        // The switch is flipped from whatever its current state is, so the test does not rely on
        // the default value.
        boolean saveMedia = !options.saveIncomingMediaSwitch.isChecked();
        options.saveIncomingMediaSwitch.setChecked(saveMedia);
        options.muteSwitch.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((ChatMuteDialogFragment)
                options.getChildFragmentManager().findFragmentByTag("MUTE_DIALOG_TAG")).getDialog();
        ((android.widget.ListView) dialog.findViewById(com.netlive.pbx.R.id.list_view)).performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // `loadPolicy()` reads the stored policy again, so both assertions test what was saved
        // after muting, not fields held in memory.
        assertTrue(options.loadPolicy().isMuted());
        assertEquals(saveMedia, options.loadPolicy().saveIncomingMedia);
    }

    /** Syncs the contacts, opens the chat with the account and, from its header, the contact's info with the chat options. */
    static PolicyOptionsChatFragment chatOptions(Context app, Store.Account account) throws Exception {
        // The sync adapter runs directly on the test thread. The nulls fill the extras, authority
        // and provider-client parameters of `onPerformSync`.
        new ContactsSyncAdapter(app, true).onPerformSync(AccountHelper.getAccount(app), null, null, null, new SyncResult());
        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.createIntent(app, new Phone(account.login, "", 2, "", false), null)).setup().get();
        chat.actionBarView.performClick();
        // Robolectric records started activities instead of launching them, so the recorded intent
        // is used to build the contact info activity by hand.
        Intent info = shadowOf(chat).getNextStartedActivity();
        ContactInfoActivity contactInfo = Robolectric.buildActivity(ContactInfoActivity.class, info).setup().get();
        // The policy fragment is added after setup, so the test waits for it. The assertion fails
        // the test if it never appears.
        assertTrue(await(() -> contactInfo.getSupportFragmentManager().findFragmentById(
                com.netlive.pbx.R.id.content_policy_fragment) != null));
        return (PolicyOptionsChatFragment)
                contactInfo.getSupportFragmentManager().findFragmentById(com.netlive.pbx.R.id.content_policy_fragment);
    }
}
