/*
 * Sends BYE for the parent's callId when run, reading the activity's current sipClient and doing
 * nothing once that client is cleared.
 */
package unique.packagename.calling;

import com.jalvatra.calling.SipRTCClient;

public class DisconnectTask implements Runnable {
    public final DisconnectRunnable parent;

    public DisconnectTask(DisconnectRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        DisconnectRunnable runnable = parent;
        SipRTCClient sipClient = runnable.activity.sipClient;
        if (sipClient != null) {
            sipClient.sendBye(runnable.callId);
        }
    }
}
