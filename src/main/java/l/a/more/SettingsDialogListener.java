/*
 * Confirm handler for the extension dialog. It writes tabsActivity.extension, which
 * SingleChoiceListener sets, into the settings_key_extension setting. It then saves the store to
 * file, re-registers through PJSIPManager and dismisses the dialog.
 */
package l.a.more;

import android.content.DialogInterface;

import app.preferences.SettingsStore;
import app.push.error.PJSIPManager;
import app.push.error.RequestException;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.tabs.TabsFragmentActivity;

public class SettingsDialogListener  implements DialogInterface.OnClickListener {
    public final TabsFragmentActivity tabsActivity;

    public SettingsDialogListener(TabsFragmentActivity tabsActivity) {
        this.tabsActivity = tabsActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsStore store = ((SettingsManagerImpl)VippieApplication.getSettingsProvider()).store;
        // The setting must already exist in the store's map, because its entry is read here
        // without a null check.
        store.settings.get("settings_key_extension").value = tabsActivity.extension;
        store.saveToFile();
        try {
            // A RequestException is only printed. The saved setting stays in place and the dialog
            // still closes.
            PJSIPManager.register();
        } catch (RequestException e) {
            e.printStackTrace();
        }
        dialog.dismiss();

    }
}
