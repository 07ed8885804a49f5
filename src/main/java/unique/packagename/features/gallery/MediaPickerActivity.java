/*
 * Lets the user browse and pick images and/or videos, with one tab for each media type the intent
 * allows. onCreate reads the item limit, looks up the pager and tab strip, and wires the adapter
 * if storage permissions are held; otherwise it requests them, and the EasyPermissions callbacks
 * either repeat that wiring or close the activity. showPickerFragment places an item list over the
 * tabs on the back stack and hides the tab strip; onBackPressed shows the strip again before
 * popping. getMaxItems exposes the limit read from the intent.
 */
package unique.packagename.features.gallery;

import pub.devrel.easypermissions.EasyPermissions;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import app.util.AppUtils;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.astuetzC.PagerSlidingTabStrip;
import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.features.gallery.MediaGalleryFragment;
import app.ui.features.gallery.MediaItem;
import app.ui.features.gallery.MediaItemsFragment;
import app.ui.TitleProvider;
import app.ui.BaseActivity;
import app.ui.events.BoldTypefaceSpan;

import unique.packagename.widget.MotorTrackerViewPager;

public class MediaPickerActivity extends BaseActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    public MotorTrackerViewPager viewPager;
    public PagerSlidingTabStrip tabStrip;
    public FragmentPagerAdapter adapter;
    /**
     * Stays 9 when the intent has no extras or has extras without "max_items".
     */
    public int maxItems = 9;

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
        // Unlike GalleryActivity, no settings dialog is offered; any denial simply closes the
        // picker.
        finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions) {
        // Relies on viewPager and tabStrip having been looked up in onCreate before the permission
        // request was made.
        adapter = createAdapter();
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        tabStrip.setViewPager(viewPager);
    }

    @Override
    public void onBackPressed() {
        // The strip is made visible before popping, so leaving an item list restores the tabs; if
        // nothing is on the back stack, super closes the activity.
        tabStrip.setVisibility(View.VISIBLE);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_media_pick);
        // getExtras() can be null for a bare intent, so it is checked before reading the limit.
        if(getIntent().getExtras()!=null)
            maxItems = getIntent().getExtras().getInt("max_items", maxItems);
        viewPager = findViewById(R.id.viewpager);
        tabStrip = findViewById(R.id.tabs);

        String[] writePermission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (AppUtils.hasPermissions(this, writePermission)) {
            adapter = createAdapter();
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(adapter);
            tabStrip.setViewPager(viewPager);
        } else {
            AppUtils.requestPermissionsWithRationale(this,
                                                     "We require Storage Permission.", 8, writePermission);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.gallery_title);
    }

    /**
     * Both flags default to true, so an intent without them gets an images tab and a video tab;
     * with both false the adapter has no pages.
     */
    public FragmentPagerAdapter createAdapter() {
        Intent intent = getIntent();
        boolean isImages = intent.getBooleanExtra("extra_allow_images", true);
        boolean isVideo = intent.getBooleanExtra("extra_allow_video", true);

        return new MediaPickerPagerAdapter(getSupportFragmentManager(), isImages, isVideo);
    }

    public int getMaxItems() {
        return maxItems;
    }

    /**
     * Adds the list into the R.id.fragment container with tag "fr" and puts it on the back stack,
     * so Back removes it; the tab strip stays hidden until onBackPressed runs.
     */
    public void showPickerFragment(MediaGalleryFragment.MediaType folderType, List<MediaItem> items) {
        MediaItemsFragment frag = new MediaItemsFragment();
        frag.mediaType = folderType;
        frag.items = items;
        final FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.fragment, frag, "fr");
        transaction.addToBackStack("fr");
        transaction.commit();
        tabStrip.setVisibility(View.GONE);
    }

    public class MediaPickerPagerAdapter extends FragmentPagerAdapter {
        /**
         * Filled only in the constructor; its size is the page count and its order is the tab
         * order.
         */
        public ArrayList<TitleProvider> fragments = new ArrayList<>();
        public String[] titles = {getString(R.string.tab_images), getString(R.string.tab_video)};

        public MediaPickerPagerAdapter(FragmentManager fm, boolean isImages, boolean isVideo) {
            super(fm);
            MediaGalleryFragment gallery;
            // Images come first. With images turned off, the video tab sits at position 0 and is
            // the only page.
            if (isImages) {
                gallery = MediaGalleryFragment.newInstance();
                fragments.add(gallery);
            }
            if(isVideo) {
                gallery = MediaGalleryFragment.newInstance();
                // Only this second instance is switched to VIDEO; the first keeps whatever media
                // type newInstance sets. Example: isImages false and isVideo true give a list
                // holding just this fragment, so getCount returns 1.
                gallery.mediaType = MediaGalleryFragment.MediaType.VIDEO;
                fragments.add(gallery);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each tab names its own media type, so a lone video tab is not titled "Images".
            final SpannableString span = new SpannableString(fragments.get(position).getTitle(MediaPickerActivity.this));
            span.setSpan(new BoldTypefaceSpan(), 0, span.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return span;
        }

        @Override
        public int getCount() {
            // Ranges from 0 to 2, depending on the two flags passed to the constructor.
            return fragments.size();
        }

        @Override
        public Fragment getItem(int pos) {
            // Casting back is valid because the constructor adds only MediaGalleryFragment
            // instances.
            return (Fragment) fragments.get(pos);
        }
    }
}
