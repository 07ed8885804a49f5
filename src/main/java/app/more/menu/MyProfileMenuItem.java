/*
 * MoreMenuItem entry that shows the profile icon and title. On selection it starts
 * MyProfileActivity and expects a result back.
 */
package app.more.menu;

import android.content.Intent;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentActivity;

import com.netlive.pbx.R;

import unique.packagename.features.profile.MyProfileActivity;

public class MyProfileMenuItem implements MoreMenuItem {

    @Override
    public int getIconRes() {
        return R.drawable.ic_profile_id;
    }

    @Override
    public String getTitle(Resources res) {
        return res.getString(R.string.more_my_profile);
    }

    @Override
    public void onSelected(FragmentActivity activity) {
        Intent intent = new Intent(activity, MyProfileActivity.class);
        // Request code 15 identifies this result when it returns to the activity's
        // onActivityResult; unlike help and settings, this entry asks for a result.
        activity.startActivityForResult(intent, 15);
    }

    @Override
    public Fragment getFragment() {
        // Returns null because this entry opens an activity and supplies no fragment.
        return null;
    }
}
