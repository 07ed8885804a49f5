package app.util3.change;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App foreground/background notifier. It counts the app's started activities: the first one
 * started means the app came to the foreground, the last one stopped means it went to the
 * background. Each change is passed to every listener.
 */
public class ChangeNotifier implements Application.ActivityLifecycleCallbacks {

    public final Context context;
    public final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
    public int startedActivities;
    public boolean started;

    public ChangeNotifier(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Starts watching the activities. Activities already started before this call are not
     * counted, so the next activity start reports the foreground.
     */
    public void start() {
        if (!started && context instanceof Application) {
            started = true;
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
    }

    public void notifyListeners(ChangeEvent event) {
        for (ChangeListener listener : listeners) {
            listener.onChanged(event, event == ChangeEvent.FOREGROUND, context);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1) {
            notifyListeners(ChangeEvent.FOREGROUND);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
            if (startedActivities == 0) {
                notifyListeners(ChangeEvent.BACKGROUND);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
