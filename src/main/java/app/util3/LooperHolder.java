/*
 * Lazily starts one background thread with its own message loop and hands its Looper to callers,
 * blocking them until the thread has published it.
 */
package app.util3;

import android.os.Looper;

public class LooperHolder {

    public LooperThread looperThread;

    public static class LooperThread extends Thread {
        public Looper looper;

        private LooperThread() {
        }

        public synchronized Looper awaitLooper() {
            while (this.looper == null) {
                try {
                    // Waits in a loop, so spurious wakeups and swallowed interrupts just retry
                    // until run sets the looper.
                    wait();
                } catch (InterruptedException e) {
                }
            }
            return this.looper;
        }

        public void run() {
            Looper.prepare();
            synchronized (this) {
                this.looper = Looper.myLooper();
                notifyAll();
            }
            Looper.loop();
        }
    }

    public synchronized Looper getLooper() {
        if (this.looperThread == null) {
            this.looperThread = new LooperThread();
            this.looperThread.start();
        }
        return this.looperThread.awaitLooper();
    }
}
