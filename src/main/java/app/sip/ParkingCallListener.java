package app.sip;

import com.jalvatra.sip.SipUri;

import app.contacts.StringUtil;
import app.sipservice.ServiceExecutor;
import unique.packagename.sip.ParkingSipCall;
import common.util.log.Logger;
import app.sip.manager.SipClient;

/**
 * Starts the parking call once the sip stack and the accounts are ready.
 */
public class ParkingCallListener implements SipClient.SipClientListener {

    public final ParkingSipCall call;
    public final boolean useHold;
    public final SipUri uri;

    /**
     * Constructor.
     *
     * @param call parking call.
     * @param useHold use hold flag passed on to the parking call.
     * @param uri call uri of parking server.
     */
    public ParkingCallListener(ParkingSipCall call, boolean useHold, SipUri uri) {
        this.call = call;
        this.useHold = useHold;
        this.uri = uri;
    }

    /**
     * Only onFailed acts. The parking start runs as a task on the executor rather than on the
     * callback thread.
     */
    @Override
    public void onFailed(SipClient client) {
        Logger.ErrorLogger.debug("ParkingSipCall pjsip stack and accounts ready, make parking call");
        ((ServiceExecutor) StringUtil.getContactRepository()).submit(new Runnable() {
            @Override
            public void run() {
                ParkingSipCall.parkCall(call, useHold, uri);
                // Released in the same task, only after the start attempt has returned.
                call.unregisterListener();
            }
        });
    }

    @Override
    public void onCreated(SipClient client) {

    }

    @Override
    public void onStarted(SipClient client) {
    }

    @Override
    public void onRestart(SipClient client) {

    }

    @Override
    public void onRegistrationResult(SipClient client, int status, int responseCode, String reason) {

    }

    @Override
    public void onStopped(SipClient client) {

    }
}
