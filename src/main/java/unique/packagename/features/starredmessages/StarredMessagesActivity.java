/*
 * Shows the starred messages screen by handing the launching intent's extras unchanged to a
 * StarredMessagesFragment.
 */
package unique.packagename.features.starredmessages;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;

import app.starred.StarredMessagesFragment;
import app.ui.BaseFragmentActivity;

/**
 * Hosts StarredMessagesFragment. The intent extras ("all", or "number" with "chattype") become the
 * fragment's arguments.
 */
public class StarredMessagesActivity extends BaseFragmentActivity {

    @Override
    public Fragment getFragment() {
        StarredMessagesFragment fragment = new StarredMessagesFragment();
        Bundle args = getIntent().getExtras();
        // With no extras, the fragment gets an empty Bundle, so its arguments are never null.
        fragment.setArguments(args != null ? args : new Bundle());
        return fragment;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.starred_messages_title);
    }
}
