/*
 * Activity shell that gives its base class a MessageThreadsFragment created with the flag true,
 * and takes its action bar title from the archive chat title string.
 */
package unique.packagename.features.archive;

import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;

import app.ui.BaseFragmentActivity;
import app.chat.ui.MessageThreadsFragment;

/**
 * Hosts MessageThreadsFragment for the archived threads.
 */

public class ArchivedEventsActivity extends BaseFragmentActivity {

    @Override
    public Fragment getFragment() {
        return MessageThreadsFragment.newInstance(true);
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.archive_chat_tittle);
    }
}
