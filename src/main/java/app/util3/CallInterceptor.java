/*
 * Holds a dialled number and places it as a SIP call once the SIP manager is registered. Message 7
 * on the handler starts the attempt: if already registered, the call is placed at once; otherwise
 * the registration listener is attached and waits. A successful registration result posts message
 * 8, which places the call if still registered, then clears the number and detaches the listener.
 * pendingNumber is the shared state, and clearing it makes any later message a no-op.
 */
package app.util3;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import common.util.log.Logger;
import app.sip.manager.AbstractSipManager;
import app.sip.manager.SipClient;
import app.util.StringBuilders;

import unique.packagename.VippieApplication;
import unique.packagename.sip.SipManager;
import unique.packagename.calling.CallActivity;

import com.jalvatra.sip.SipUri;

 public class CallInterceptor {

    public static final String[] ACTIONS = new String[]{"android.intent.action.CALL_PRIVILEGED", "android.intent.action.CALL_DIAL", "android.intent.action.CALL", "android.intent.action.NEW_OUTGOING_CALL", "android.intent.action.DIAL"};

    /**
     * Runs on the looper of the thread that created this object, so the messages posted by the SIP
     * listener are handled there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7:

                    try {
                        // pendingNumber must be set before message 7 is sent; with null, nothing
                        // happens and no listener is added.
                        String toSend = CallInterceptor.this.pendingNumber;
                        Logger.ErrorLogger.debug("NativeActionInterceptHelper making call registration: " + toSend);
                        if (toSend != null) {
                            if (((AbstractSipManager) VippieApplication.getSipManager()).registered) {
                                CallInterceptor.this.placeCall();
                                return;
                            } else {
                                waitForRegistration();
                                return;
                            }
                        }
                        return;
                    } catch (Exception e) {
                        Logger.ErrorLogger.error(StringBuilders.concat("NativeActionInterceptHelper Error while handling call interception: ", e));
                        // Any failure drops the pending number, so a later registration cannot
                        // place a stale call.
                        clearAndUnregister(CallInterceptor.this);
                        return;
                    }
                case 8:
                    try {
                        String toSend = CallInterceptor.this.pendingNumber;
                        Logger.ErrorLogger.debug("NativeActionInterceptHelper making call after registration: " + toSend);
                        if (toSend != null && ((AbstractSipManager) VippieApplication.getSipManager()).registered) {
                            CallInterceptor.this.placeCall();
                        }
                    } catch (Exception ex) {
                        Logger.ErrorLogger.warn(StringBuilders.concat("NativeActionInterceptHelper Error while handling call interception: ", ex), ex);
                    }
                    // Runs whether or not the call was placed, so each intercepted number gets at
                    // most one attempt after registration.
                    clearAndUnregister(CallInterceptor.this);
                    return;
                default:
                    return;
            }
        }
    };
    public String pendingNumber;
    public SipClient.SipClientListener registrationListener = new SipClient.SipClientListener() {
        @Override
        public void onStarted(SipClient client) {
        }

        @Override
        public void onRegistrationResult(SipClient client, int clientSipErrorCode, int remoteSipErrorCode, String remoteSipErrorReason) {
            if (clientSipErrorCode != 200 || remoteSipErrorCode == 200) {
                Logger.ErrorLogger.debug("NativeActionInterceptHelper registration failed, intercepted call cancelled");
                CallInterceptor.clearAndUnregister(CallInterceptor.this);
                return;
            }
            CallInterceptor.dispatchPendingCall(CallInterceptor.this);
        }

        @Override
        public void onStopped(SipClient client) {
            // Stopping the client abandons the pending call and detaches this listener.
            Logger.ErrorLogger.debug("NativeActionInterceptHelper registration failed, intercepted call cancelled");
            CallInterceptor.clearAndUnregister(CallInterceptor.this);
        }

        @Override
        public void onCreated(SipClient client) {
        }

        @Override
        public void onFailed(SipClient client) {
        }

        @Override
        public void onRestart(SipClient client) {
        }
    };

    public Context context;

    public CallInterceptor(Context context) {
        this.context = context;
    }

    public static void dispatchPendingCall(CallInterceptor o) {
        o.handler.sendEmptyMessage(8);
    }

    /**
     * Nulling the number makes any message 8 still queued do nothing, because the handler branch
     * and placeCall both check for null.
     */
    public static void clearAndUnregister(CallInterceptor o) {
        o.pendingNumber = null;
        SipClient mgr = VippieApplication.getSipManager();
        SipClient.SipClientListener l = o.registrationListener;
        ((AbstractSipManager) mgr).removeListener(l);
    }

    /**
     * The registered check after adding the listener covers a registration that completed before
     * the listener was attached, so the call is not left waiting for a callback that already
     * happened.
     */
    public final void waitForRegistration() {
        Logger.ErrorLogger.debug("NativeActionInterceptHelper waiting until register");
        SipClient mgr = VippieApplication.getSipManager();
        SipClient.SipClientListener l = this.registrationListener;
        ((AbstractSipManager) mgr).addListener(l);
        if (((AbstractSipManager) SipManager.getInstance()).registered) {
            this.handler.sendEmptyMessage(8);
        }
    }

    public final void placeCall() {
        // Taking and clearing the number before use means a second message 8 cannot place the same
        // call twice.
        String number = pendingNumber;
        pendingNumber = null;
        if (number == null) {
            return;
        }
        // The number arrives as the whole data uri ("tel:..."): the scheme is dropped.
        number = number.substring(number.indexOf(':') + 1);
        // Keeps only digits, letters, +, *, #, dot, underscore and hyphen; for example "+1 (23)
        // 456" becomes "+123456".
        SipUri uri = new SipUri(number.replaceAll("[^0-9+*#a-zA-Z._-]", ""), null, null, null);
        // A dialled phone number leaves the network as an external call.
        uri.external = SipUri.isGsmNumber(number);
        CallActivity.startOutgoingCall(context, uri.toFormattedUri(), null, false);
    }

    static {
        final String[] stoppingActions = new String[]{"android.intent.action.SENDTO", "android.intent.action.SEND"};
    }
}
