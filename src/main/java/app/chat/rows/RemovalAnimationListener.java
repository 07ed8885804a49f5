/*
 * When the animation ends, the id is marked inactive in the tracker. Start and repeat are ignored,
 * and the row argument is not kept.
 */
package app.chat.rows;

import android.view.animation.Animation;

public class RemovalAnimationListener implements Animation.AnimationListener {
    public final ProgressTracker tracker;
    public final long id;

    public RemovalAnimationListener(EventEntryRenderer row, ProgressTracker tracker, final long id) {
        this.tracker = tracker;
        this.id = id;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        tracker.setActive(id, false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
