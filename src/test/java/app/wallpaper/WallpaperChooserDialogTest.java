/*
 * Walks the chat-options background flow end to end. A policy options fragment for one chat is
 * hosted in a plain activity, and its background button opens the chooser dialog. The chooser's
 * gallery entry starts the wallpaper gallery for a result. A picked wallpaper's result is handed
 * back to the host, and the options fragment then stores it as the policy background. Reopening
 * the chooser and pressing reset then leaves an empty background. The main looper is idled after
 * each step so that posted work runs before the next lookup.
 */
package app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.features.wallpaper.WallpaperGalleryActivity;
import unique.packagename.widget.PolicyOptionsChatFragment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperChooserDialogTest {

    /**
     * Every test starts signed in and with the phone-state permission granted, before any fragment
     * is built.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
    }

    /** Chat options → background → built-in gallery → a wallpaper: the chat's policy keeps it; reset clears it. */
    @Test
    public void builtInWallpaperIsSavedAsThePolicyBackground() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PolicyOptionsChatFragment options = new PolicyOptionsChatFragment();
        // The same value serves as both login and number, which gives the options fragment one
        // chat whose policy it loads and saves.
        Bundle args = new Bundle();
        args.putString("login", "4470");
        args.putString("number", "4470");
        options.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, options).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        options.getView().findViewById(R.id.contact_info_options_background_image_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WallpaperChooserDialog chooser = (WallpaperChooserDialog)
                host.getSupportFragmentManager().findFragmentByTag("WallpaperChooserBottomDialog");
        chooser.getDialog().findViewById(R.id.wallpaper_galery).performClick();
        // The gallery must be started for a result. Its intent is kept and used both to launch the
        // gallery and to deliver the result back to the host.
        Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperGalleryActivity.class.getName(), open.getComponent().getClassName());

        WallpaperGalleryActivity gallery = Robolectric.buildActivity(WallpaperGalleryActivity.class, open).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = gallery.findViewById(R.id.gallery_recycler);
        assertEquals(6, grid.getAdapter().getItemCount());
        // Measuring and laying out the grid at 1080 by 1920 creates its view holders; without them
        // findViewHolderForAdapterPosition would return null. Position 1 is the second wallpaper,
        // which is why the saved path ends in wallpaper_02.png.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(gallery.isFinishing());
        Intent picked = shadowOf(gallery).getResultIntent();

        // Delivers the gallery's result intent to the host as RESULT_OK for the original request,
        // the path by which the options fragment receives the choice.
        shadowOf(host).receiveResult(open, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        String background = options.loadPolicy().getBackgroundImage();
        // The stored value must be a file URI ending in the wallpaper's path. The value itself is
        // the assertion message, so a failure prints what was stored.
        assertTrue(background, background.startsWith("file:") && background.endsWith("/wallpaper/wallpaper_02.png"));

        options.getView().findViewById(R.id.contact_info_options_background_image_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser is looked up by its tag again for this second opening, rather than reusing
        // the earlier reference.
        chooser = (WallpaperChooserDialog) host.getSupportFragmentManager().findFragmentByTag("WallpaperChooserBottomDialog");
        chooser.getDialog().findViewById(R.id.reset).performClick();
        // Reset must store an empty string as the background, not null.
        assertEquals("", options.loadPolicy().getBackgroundImage());
    }
}
