/*
 * Records the tapped choice of a single-choice dialog as tabsActivity.extension without saving it.
 * SettingsDialogListener persists the value on confirm.
 */
package l.a.more;

import android.content.DialogInterface;

import unique.packagename.tabs.TabsFragmentActivity;

public class SingleChoiceListener implements DialogInterface.OnClickListener {
    public final TabsFragmentActivity tabsActivity;
    public final String[] choices;

    public SingleChoiceListener(TabsFragmentActivity tabsActivity, String[] choices) {
        this.tabsActivity = tabsActivity;
        this.choices = choices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is used as an index into choices, so the array must be in the same order as the
        // items shown.
        tabsActivity.extension = choices[which];
    }
}
