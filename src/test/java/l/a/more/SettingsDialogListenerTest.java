/*
 * Checks that when several extensions are stored and none is chosen, starting the app shows a
 * chooser, and the extension picked is written to the settings file. The settings are saved before
 * the walk so the app starts from them. The result is read back through a new SettingsStore over
 * the same file, so the test sees what was persisted rather than the in-memory value.
 */
package l.a.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.preferences.SettingsStore;
import unique.packagename.AppStart;
import unique.packagename.TestSupport;
import unique.packagename.settings.SettingsManagerImpl;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogListenerTest {

    /** 9.6: with several extensions and none chosen, the tabs ask; the one picked is saved to the settings file. */
    @Test
    public void pickedExtensionIsSaved() throws Exception {
        TestSupport.signIn();
        SettingsStore store = SettingsManagerImpl.getInstance().store;
        // A JSON array of three extensions; item 1, picked below, is "102".
        store.settings.get("settings_key_extensions").value = "[\"101\",\"102\",\"103\"]";
        store.settings.get("settings_key_extension").value = "";
        store.saveToFile();

        // Follows up to four screens from the launch intent; the chooser is the latest dialog
        // shown.
        AppStart.walk(AppStart.launchIntent(), 4);
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Selects the second entry, "102"; the positive button then confirms it.
        shadowOf(chooser).clickOnItem(1);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(chooser.isShowing());
        SettingsStore reread = new SettingsStore(store.context, store.fileName);
        assertEquals("102", reread.settings.get("settings_key_extension").value);
    }
}
