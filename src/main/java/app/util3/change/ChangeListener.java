package app.util3.change;

import android.content.Context;

/**
 * Told by ChangeNotifier, on the main thread, when the app moves between foreground and
 * background. foreground is true for ChangeEvent.FOREGROUND; context is the application context.
 */
public interface ChangeListener {
    void onChanged(ChangeEvent event, boolean foreground, Context context);
}
