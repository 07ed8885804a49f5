/*
 * MoreMenuItem entry that supplies the settings icon and title. When selected, it opens
 * SettingsActivity with no result expected.
 */
package app.more.menu;

import android.content.Intent;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentActivity;

import com.netlive.pbx.R;

import unique.packagename.settings.SettingsActivity;

public class SettingsMenuItem implements MoreMenuItem {

    @Override
    public int getIconRes() {
        return R.drawable.more_settings;
    }

    @Override
    public String getTitle(Resources res) {
        return res.getString(R.string.more_settings);
    }

    @Override
    public Fragment getFragment() {
        // Returns null because this entry opens an activity and supplies no fragment.
        return null;
    }

    @Override
    public void onSelected(FragmentActivity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivity(intent);
    }
}
