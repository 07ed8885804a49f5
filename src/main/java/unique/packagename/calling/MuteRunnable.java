/*
 * Posts a MuteTask 200 ms after run(), through a Handler bound to the calling thread, to change
 * remote video for callId.
 */
package unique.packagename.calling;

import android.os.Handler;

public class MuteRunnable implements Runnable {
    public final CallActivity activity;
    public final int callId;
    public final boolean mute;

    public MuteRunnable(CallActivity activity, int callId, boolean mute) {
        this.activity = activity;
        this.callId = callId;
        this.mute = mute;
    }

    @Override
    public void run() {
        new Handler().postDelayed(new MuteTask(this), 200L);
    }
}
