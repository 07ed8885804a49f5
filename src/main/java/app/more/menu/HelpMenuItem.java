/*
 * MoreMenuItem entry that shows the help icon and title. When selected, it starts HelpActivity as
 * a plain activity with no result expected.
 */
package app.more.menu;

import android.content.Intent;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentActivity;

import com.netlive.pbx.R;

import unique.packagename.dialer.HelpActivity;

public class HelpMenuItem implements MoreMenuItem {

    @Override
    public int getIconRes() {
        return R.drawable.more_help;
    }

    @Override
    public String getTitle(Resources res) {
        return res.getString(R.string.more_help);
    }

    @Override
    public void onSelected(FragmentActivity activity) {
        Intent intent = new Intent(activity, HelpActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public Fragment getFragment() {
        // Returns null because this entry opens an activity and supplies no fragment.
        return null;
    }
}
