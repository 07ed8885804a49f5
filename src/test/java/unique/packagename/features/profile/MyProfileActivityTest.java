/*
 * Tests setting and changing the account password from My Profile. openProfile follows the profile
 * link, skips to the MyProfileActivity it starts and waits until the password row is clickable.
 * submit fills and confirms the password dialog and returns the toast that follows. The dialog it
 * opened stays in a static field so tests can inspect it afterwards.
 */
package unique.packagename.features.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import app.profile.dialogs.PasswordDialog;
import backend.Store;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.util.LinkActions;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

    /** Follows the "profile" link (Tabs, then the profile) and waits until /scp.ashx told whether a password is set. */
    static MyProfileActivity openProfile() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        LinkActions.LinkProfile.execute(from, null);
        Intent intent;
        // Skips the activities the link starts before the profile. If the queue empties first,
        // getNextStartedActivity returns null and the loop throws.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (!MyProfileActivity.class.getName().equals(intent.getComponent().getClassName()));
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, intent).setup().get();
        // The password row gets its click listener only after the password check has answered.
        TestSupport.await(() -> profile.passwordField.hasOnClickListeners());
        return profile;
    }

    /**
     * Holds the dialog opened by the most recent submit, so tests can still check it after the
     * call returns.
     */
    static PasswordDialog dialog;

    static String submit(MyProfileActivity profile, String old, String password, String confirm) {
        // Counts toasts before submitting and waits for a new one, so a toast left by an earlier
        // submit is not mistaken for this reply.
        int toasts = ShadowToast.shownToastCount();
        profile.passwordField.performClick();
        dialog = (PasswordDialog) ShadowDialog.getLatestDialog();
        dialog.oldPasswordField.setText(old);
        dialog.passwordField.setText(password);
        dialog.confirmField.setText(confirm);
        dialog.okButton.performClick();
        TestSupport.await(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    /** 9.10: with no password yet (438) the profile offers "set"; a matching pair is stored on the server. */
    @Test
    public void passwordIsSetThroughTheProfileLink() throws Exception {
        Store.Account account = TestSupport.signIn();
        MyProfileActivity profile = openProfile();
        assertEquals(profile.getString(R.string.set_password), profile.passwordField.getHint().toString());

        // No old password is given when setting the first password.
        assertEquals(profile.getString(R.string.password_set_success), submit(profile, "", "secret1", "secret1"));
        assertEquals("secret1", account.idPass);
        // Once a password is set, the row shows it masked.
        assertEquals("******", profile.passwordField.getText().toString());
    }

    /** /scp.ashx codes: 437 turns the row into "change"; 440 wrong old, 439 same as old, 200 changed. */
    @Test
    public void passwordChangeRepliesAreTold() throws Exception {
        Store.Account account = TestSupport.signIn();
        account.idPass = "secret1";
        MyProfileActivity profile = openProfile();
        assertEquals("******", profile.passwordField.getText().toString());

        assertEquals(profile.getString(R.string.password_wrong_old_pass), submit(profile, "wrong11", "secret2", "secret2"));
        // In change mode the old-password field is shown.
        assertEquals(View.VISIBLE, dialog.oldPasswordLayout.getVisibility());
        // A new password equal to the old one is refused and the stored password stays "secret1".
        assertEquals(profile.getString(R.string.new_password_equals_old_error), submit(profile, "secret1", "secret1", "secret1"));
        assertEquals("secret1", account.idPass);
        assertEquals(profile.getString(R.string.password_changed), submit(profile, "secret1", "secret2", "secret2"));
        assertEquals("secret2", account.idPass);
        // The dialog is closed after a successful change.
        assertTrue(!dialog.isShowing());
    }
}
