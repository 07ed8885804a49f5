package app.sipservice;

import android.content.Intent;

/**
 * Rudimentary implementation of {@link Runnable} used to
 * post broadcast when called.
 */
public final class BroadcastTask implements Runnable {

    public final String action;

    public BroadcastTask(final String action) {
        this.action = action;
    }

    @Override
    public void run() {
        // The broadcast carries only the action; it needs SipService.appContext, which
        // SipService.init sets.
        Intent intent = new Intent(this.action);
        SipService.appContext.sendBroadcast(intent);
    }
}
