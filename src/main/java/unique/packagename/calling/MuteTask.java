/*
 * Applies the parent's mute flag as setRemoteVideo(callId, mute) on the activity's current
 * sipClient, skipped once that client is cleared.
 */
package unique.packagename.calling;

import com.jalvatra.calling.SipRTCClient;

public class MuteTask implements Runnable {
    public final MuteRunnable parent;

    public MuteTask(MuteRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        MuteRunnable runnable = parent;
        SipRTCClient sipClient = runnable.activity.sipClient;
        if (sipClient != null) {
            sipClient.setRemoteVideo(runnable.callId, runnable.mute);
        }
    }
}
