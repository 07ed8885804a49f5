package app.util3;

import android.app.Activity;

/**
 * Represents a custom named action.
 */
public interface ChatAction {

    /**
     * A named action, run on a message in the given activity.
     */
    public String getName();

    // do something with message
    public void execute(final Activity activity, final String message);
}
