/*
 * Shows a three-page pager for one conversation: a profile-action page, then file attachments,
 * then link attachments, with the attachment filters chosen by chat type. onCreate checks the two
 * storage permissions and either builds the pager at once through loadPages or asks for them. The
 * answer goes through onRequestPermissionsResult to EasyPermissions, which calls back
 * onPermissionsGranted (build the pager) or onPermissionsDenied (close). The adapter reads the
 * "contactnumber" and "chattype" extras from the launching intent.
 */
package unique.packagename.features.gallery;

import pub.devrel.easypermissions.EasyPermissions;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import app.util.AppUtils;

import android.Manifest;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.astuetzC.PagerSlidingTabStrip;
import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.features.gallery.ProfileActionListener;
import app.ui.TitleProvider;
import app.ui.BaseActivity;
import app.ui.events.BoldTypefaceSpan;
import app.messages.threads.EventThreadsFragment;

import pub.devrel.easypermissions.AppSettingsDialog;

import unique.packagename.messages.threads.EventTypeFilter;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class GalleryActivity extends BaseActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
        // When the user has chosen not to be asked again, the system prompt cannot reappear, so
        // the settings dialog is shown instead; the activity finishes in both cases.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, permissions))
            new AppSettingsDialog.Builder(this).build().show();
        finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions) {
        // Same pager setup as the already-granted branch in onCreate, reached only after a request
        // was answered.
        loadPages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);

        String[] writePermission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (AppUtils.hasPermissions(this, writePermission)) {
            loadPages();
        } else {
            // The outcome does not come back from this call; it arrives later through
            // onRequestPermissionsResult below.
            AppUtils.requestPermissionsWithRationale(this,
                    "We require Storage Permission.", 7, writePermission);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what invokes onPermissionsGranted or
        // onPermissionsDenied; without it the pager would never load after a request.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.media_links_docs);
    }

    /**
     * Builds a new adapter on each call; the null checks let a layout lacking either view skip
     * that part instead of failing.
     */
    public final void loadPages() {
        ViewPager viewPager = findViewById(R.id.viewpager);
        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        GalleryPagerAdapter adapter = new GalleryPagerAdapter(getSupportFragmentManager());
        if (viewPager != null) {
            // With a limit of 2 and three pages, all three fragments stay created from any
            // position, so swiping never recreates them.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(adapter);
        }

        if (tabs != null) {
            tabs.setViewPager(viewPager);
        }
    }

    /**
     * Creates all page fragments up front in its constructor, so getItem only indexes the list and
     * never builds a fragment itself.
     */
    public class GalleryPagerAdapter extends FragmentPagerAdapter {
        /**
         * Entries are cast to Fragment in getItem, so anything added must be both a TitleProvider
         * and a Fragment.
         */
        public ArrayList<TitleProvider> fragments = new ArrayList<>();
        public String[] titles = {getString(R.string.tab_media), getString(R.string.tab_docs),getString(R.string.tab_links)};

        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
            final String number = getIntent().getStringExtra("contactnumber");
            final PolicyOptionsChatFragment.ChatType chatType = (PolicyOptionsChatFragment.ChatType) getIntent().getExtras().get("chattype");
            Fragment details = new ProfileActionListener();
            final Bundle arguments = new Bundle();
            arguments.putString("number", number);
            arguments.putSerializable("chattype", chatType);
            details.setArguments(arguments);
            ((ArrayList) fragments).add(details);

            // Any chat type other than FREE_CHAT, including a missing "chattype" extra (which
            // yields null), selects the group chat filters.
            if (getIntent().getExtras().get("chattype") == PolicyOptionsChatFragment.ChatType.FREE_CHAT) {
                fragments.add(EventThreadsFragment.newInstance(EventTypeFilter.FILE_ATTACHMENTS_FREE_CHAT, getIntent().getStringExtra("contactnumber")));
                fragments.add(EventThreadsFragment.newInstance(EventTypeFilter.LINK_ATTACHMENTS_FREE_CHAT, getIntent().getStringExtra("contactnumber")));
            } else {
                fragments.add(EventThreadsFragment.newInstance(EventTypeFilter.FILE_ATTACHMENTS_GROUP_CHAT, getIntent().getStringExtra("contactnumber")));
                fragments.add(EventThreadsFragment.newInstance(EventTypeFilter.LINK_ATTACHMENTS_GROUP_CHAT, getIntent().getStringExtra("contactnumber")));
            }
        }

        @Override
        public int getCount() {
            // Fixed at three to match the three fragments added in the constructor and the three
            // entries in titles.
            return  3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            final SpannableString span = new SpannableString(titles[position]);
            span.setSpan(new BoldTypefaceSpan(), 0, span.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return span;
        }

        @Override
        public Fragment getItem(int pos) {
            return (Fragment) fragments.get(pos);
        }
    }
}
