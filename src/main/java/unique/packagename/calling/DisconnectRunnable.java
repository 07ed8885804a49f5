/*
 * Posts a DisconnectTask 200 ms after run(), through a Handler bound to the calling thread, to
 * send BYE for callId.
 */
package unique.packagename.calling;

import android.os.Handler;

public class DisconnectRunnable implements Runnable {
    public final CallActivity activity;
    public final int callId;

    public DisconnectRunnable(CallActivity activity, int callId) {
        this.activity = activity;
        this.callId = callId;
    }

    @Override
    public void run() {
        Handler handler = new Handler();
        handler.postDelayed(new DisconnectTask(this), 200L);
    }
}
