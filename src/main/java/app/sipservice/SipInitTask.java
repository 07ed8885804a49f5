/*
 * Runs on a plain worker thread started by SipService.init or SipService.startInitThread.
 * First-time setup follows a fixed order: WiFi locks, deinit receiver, native wrapper creation,
 * PJSIPManager init, registration, and only then the broadcast.
 */
package app.sipservice;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import app.push.error.PJSIPManager;
import app.push.error.RequestException;
import common.util.log.Logger;

/**
 * Initializes the SIP stack, or registers it again when it is already
 * initialized, and broadcasts the outcome.
 */
public final class SipInitTask implements Runnable {

    @Override
    public void run() {
        // PJSIPManager gets the application context before any of the manager calls below.
        PJSIPManager.appContext = SipService.appContext.getApplicationContext();

        Logger.ErrorLogger.verbose("SipService: Initializing...");

        try {

            // isInited() reads PJSIPManager.initialized, not SipService.inited, which init() has
            // already set to true before starting this task.
            if (!SipService.isInited()) {

                SipService.acquireWifiLocks();

                SipService.registerDeinitReceiver();

                PJSIPWrapper.create();

                PJSIPManager.init(SipService.appContext.getApplicationContext());

                PJSIPManager.register();

                Logger.ErrorLogger.debug("SipService: Initialized");
                // The broadcast is posted to the SIP handler thread, so it is sent from there
                // rather than from this worker thread.
                SipService.sipHandler.post(new BroadcastTask("com.example.pbx.SERVICE_INITED"));
            } else {

                if (!PJSIPManager.isRegistered()) {
                    PJSIPManager.register();
                } // start pj sip registration again

                Logger.ErrorLogger.warn("SipService: Already inited");
                PJSIPManager.registerAccount();
                SipService.sipHandler.post(new BroadcastTask("com.example.pbx.SERVICE_ALREADY_INITED"));
            }
        } catch (RequestException e) {
            // Only RequestException is logged here; any other exception escapes run() to the
            // uncaught exception handler, and no broadcast is posted in either case.
            Logger.ErrorLogger.error(e);
        }

        Logger.ErrorLogger.verbose("SipService: Initializing - finished");
    }
}
