package app.sipservice;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import app.push.error.PJSipManager;
import app.push.error.RequestException;
import core.util.log.ErrorLogger;

/**
 * Initializes the SIP stack, or registers it again when it is already
 * initialized, and broadcasts the outcome.
 */
public final class SipInitTask implements Runnable {

    @Override
    public void run() {
        // Reads SipService.appContext, so SipService.init must have run first.
        PJSipManager.appContext = SipService.appContext.getApplicationContext();

        ErrorLogger.LOG.v("SipService: Initializing...");

        try {

            // Order matters: locks and receiver come before the stack starts; the result broadcast
            // is posted to the handler thread, and none is sent if a step throws RequestException.
            if (!SipService.isInited()) {

                SipService.acquireWifiLocks();

                SipService.registerDeinitReceiver();

                PJSIPWrapper.create();

                PJSipManager.init(SipService.appContext.getApplicationContext());

                PJSipManager.register();

                ErrorLogger.LOG.d("SipService: Initialized");
                SipService.sipHandler.post(new BroadcastTask("com.example.pbx.SERVICE_INITED"));
            } else {

                // Already initialized: register again only if registration has lapsed, then
                // refresh the account.
                if (!PJSipManager.isRegistered()) {
                    PJSipManager.register();
                } // start pj sip registration again

                ErrorLogger.LOG.w("SipService: Already inited");
                PJSipManager.registerAccount();
                SipService.sipHandler.post(new BroadcastTask("com.example.pbx.SERVICE_ALREADY_INITED"));
            }
        } catch (RequestException e) {
            ErrorLogger.LOG.exception(e);
        }

        ErrorLogger.LOG.v("SipService: Initializing - finished");
    }
}
