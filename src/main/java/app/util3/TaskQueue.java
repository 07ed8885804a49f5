package app.util3;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

/**
 * A serial queue on its own thread. Tasks run one at a time in the order they are due; named or
 * tokened tasks can be removed through handler.removeCallbacksAndMessages(token).
 */
public class TaskQueue {
    public final HandlerThread thread;
    public final Handler handler;

    public TaskQueue() {
        this("TaskQueue");
    }

    public TaskQueue(String name) {
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void execute(Runnable task) {
        handler.post(task);
    }

    /** Runs the task now, tagged with the token (or the name when the token is null). */
    public void executeNamed(Object token, String name, Runnable task) {
        handler.postAtTime(task, token != null ? token : name, SystemClock.uptimeMillis());
    }

    public void executeDelayed(long delayMs, Runnable task) {
        handler.postDelayed(task, delayMs);
    }

    /** Runs the task after the delay, tagged with its name. */
    public void schedule(String name, long delayMs, Runnable task) {
        handler.postAtTime(task, name, SystemClock.uptimeMillis() + delayMs);
    }

    /** Drops every task not yet run. */
    public void clear() {
        handler.removeCallbacksAndMessages(null);
    }

    public void quit() {
        clear();
        thread.quitSafely();
    }
}
