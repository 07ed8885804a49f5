/*
 * Slides the floating button container of MessageThreadsFragment in and out as the list scrolls,
 * on top of the image loader's pause-on-scroll handling. Any scrolling moves fabContainer 1000 px
 * to the right over the medium animation time, and returning to idle brings it back to 0 over the
 * short time.
 */
package app.chat.ui;

import android.widget.AbsListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

public class ScrollAnimationListener extends PauseOnScrollListener {

    public final MessageThreadsFragment container;

    public ScrollAnimationListener(MessageThreadsFragment container, ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
        super(imageLoader, pauseOnScroll, pauseOnFling);
        this.container = container;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The superclass still pauses and resumes image loading before the button animation
        // starts.
        super.onScrollStateChanged(view, scrollState);

        if (scrollState == SCROLL_STATE_IDLE) {

            container.fabContainer.animate().translationXBy(1000.0f).translationX(0.0f).setDuration(container.getResources().getInteger(android.R.integer.config_shortAnimTime));
        } else {

            container.fabContainer.animate().translationXBy(0.0f).translationX(1000.0f).setDuration(container.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        }
    }
}
