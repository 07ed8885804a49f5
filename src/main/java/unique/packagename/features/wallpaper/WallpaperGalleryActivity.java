package unique.packagename.features.wallpaper;

import android.os.Bundle;

import com.netlive.pbx.R;

import app.ui.BaseActivity;
import app.wallpaper.WallpaperGalleryFragment;

/**
 * Hosts the grid of built-in wallpapers; the fragment returns the picked one as RESULT_OK with
 * "key_result_uri".
 */
public class WallpaperGalleryActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_gallery_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, new WallpaperGalleryFragment())
                    .commit();
        }
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.wallpaper_gallery_title);
    }
}
