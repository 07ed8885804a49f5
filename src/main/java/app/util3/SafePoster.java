package app.util3;

import android.os.Handler;

import app.ui.VippieFragment;

/**
 * Schedule timing safe execution of code (for fragments)
 */
public class SafePoster {

    public VippieFragment preferences;
    public Handler handler;

    /**
     * The Handler binds to the constructing thread's looper, so construct this on a looper thread.
     */
    public SafePoster(final VippieFragment preferences) {
        this.handler = new Handler();
        this.preferences = preferences;
    }

    /**
     * Schedules runnable for execution if the tag belongs to active fragment (use it in your asyncs).
     * @param runnable
     * @param tag
     * @return
     */
    public boolean postIfEnabled(final Runnable runnable, final String tag) {
        boolean posted = false;
        // Returns false when checkAdded rejects the tag or the post fails.
        if (preferences.checkAdded(tag)) {
            posted = handler.post(runnable);
        }
        return posted;
    }
}
