/*
 * Runnable that does nothing; its constructor ignores the client passed in.
 */
package app.rtc;

import com.jalvatra.calling.SipRTCClient;

public class IdleTask implements Runnable {
    public IdleTask(SipRTCClient client) {
    }

    @Override
    public void run() {
    }
}
