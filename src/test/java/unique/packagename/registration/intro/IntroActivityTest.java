/*
 * Robolectric tests of the intro pager. The page helper switches to a position and looks up that
 * page's fragment by the pager adapter's tag. The tests check that a web page's button moves on,
 * that the last web page's button, labelled end, finishes the activity, and that skip on the first
 * page finishes it.
 */
package unique.packagename.registration.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.intro.fragments.IntroFreeCallFragment;
import com.netlive.pbx.R;
import intro.web.IntroWebFragment;

/** Job 1.7: the intro pager; a web page's next moves on and the last, labelled end, ends the intro; skip finishes. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * After idling, the page is found by the tag FragmentPagerAdapter gives it,
     * "android:switcher:" plus pager id and position, for example "android:switcher:<id>:3"; this
     * returns null if the page was not created.
     */
    private static Fragment page(IntroActivity intro, int position) {
        intro.pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        return intro.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + intro.pager.getId() + ":" + position);
    }

    @Test
    public void nextWalksTheWebPagesAndTheLastEndsTheIntro() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Page 3 is expected to be a web page that loads the intro URL and labels its button next.
        IntroWebFragment web = (IntroWebFragment) page(intro, 3);
        assertEquals("https://intro.example/", shadowOf(web.webView).getLastLoadedUrl());
        assertEquals(intro.getString(R.string.intro_next), web.goButton.getText().toString());
        // On this page skipButton advances to page 4 and does not finish the intro.
        web.skipButton.performClick();
        assertEquals(4, intro.pager.getCurrentItem());
        assertFalse(intro.isFinishing());

        IntroWebFragment last = (IntroWebFragment) page(intro, 5);
        assertEquals(intro.getString(R.string.intro_end), last.goButton.getText().toString());
        // On the last page, labelled end, the same button finishes the activity.
        last.skipButton.performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void skipOnTheFirstPageFinishes() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ((IntroFreeCallFragment) page(intro, 0)).skipLayout.performClick();
        assertTrue(intro.isFinishing());
    }
}
