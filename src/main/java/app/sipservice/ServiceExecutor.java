/*
 * Queues Runnables and starts each one on its own new thread once SipService has been initialized.
 * submit() adds a task and either drains the queue at once or, while not ready, calls
 * VippieApplication.registerSip() and bindService(), which initializes SipService and then drains.
 * disconnect() empties the queue and, when ready, finishes the SIP service thread and clears
 * ready.
 */
package app.sipservice;

import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

import unique.packagename.VippieApplication;

public class ServiceExecutor implements ServiceHook {

    public Context context;
    public ServiceBinder binder;
    public ServiceConnection connection;
    public final Queue<Runnable> taskQueue = new LinkedList<>();
    public boolean ready = false;

    public ServiceExecutor(Context context) {
        this.context = context;
    }

    public void submit(Runnable task) {
        taskQueue.add(task);
        if (ready) {
            drainQueue();
        } else {
            VippieApplication.registerSip();
            bindService();
        }
    }

    public final synchronized void bindService() {
        // connection is never assigned in this class, so while it stays null every call
        // initializes SipService again; SipService.init returns at once while its inited flag is
        // set.
        if (connection == null) {
            SipService.init(context);
            ready = true;
            drainQueue();
        }
    }

    public final synchronized void drainQueue() {
        while (!taskQueue.isEmpty()) {
            try {
                Runnable task = taskQueue.poll();
                // Each task gets its own thread, so tasks leave the queue in FIFO order but may
                // run concurrently and finish in any order.
                Thread t = new Thread(task);
                t.start();
            } catch (Throwable e) {
                Log.e(ServiceExecutor.class.getSimpleName(), "unhandled error in onServiceReady! ", e);
            }
        }
    }

    public synchronized void disconnect() {
        // Pending tasks are dropped; SipService is finished once bindService() has started it.
        taskQueue.clear();
        if (ready) {
            if (binder != null) {
                binder = null;
            }

            try {
                SipService.finishThread();

            } catch (IllegalArgumentException e) {
                Log.w(ServiceExecutor.class.getSimpleName(), "disconnection from service failed", e);
            } catch (Exception e) {
                Log.e(ServiceExecutor.class.getSimpleName(), "disconnection from service error", e);
            } finally {
                connection = null;
                ready = false;
            }
        }
    }
}
