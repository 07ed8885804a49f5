package app.sip.manager;

import android.content.BroadcastReceiver;
import android.content.Context;

import app.sip.events.EventSource.Callback;
import app.sip.PresenceInfo;

import com.jalvatra.sip.SipUri;

/**
 * Account-level control of the sip client. It also receives event-source callbacks and sip client
 * events. The lifecycle is start, stop and close, and configure applies changed settings. register
 * and unregister report through the given receiver. createSession returns presence info for a
 * contact.
 */
public interface SipAccountController extends Callback, SipClient.SipClientListener
{
    /**
     * start account manager
     */
    void start();
    
    /**
     * stop account manager
     */
    void stop();
    
    
    
    /**
     * close account manager and free resources
     */
    void close();
    
    /**
     * configure manager with new setting
     * 
     * @param definitionsChanged
     *            if definitions changed
     * @param isNetworkChanged
     *            if network properties changed (wifi-on -> wifi off)
     */
    void configure(boolean definitionsChanged, boolean isNetworkChanged);
    
    /**
     * register account with given data
     * 
     * @param context
     *            app context
     * @param login
     *            user identificator
     * @param regTime
     *            register time interval
     * @param callback
     *            callback to receive result
     */
    void register(Context context, SipUri login, long regTime, BroadcastReceiver callback);
    
    /**
     * unregister account
     * 
     * @param context
     *            app context
     * @param login
     *            user identificator to chose which account unregister
     * @param callback
     *            callback to receive result
     */
    void unregister(Context context, SipUri login, BroadcastReceiver callback);
    
    /**
     * returns the presence session for the given contact
     * 
     * @param contact
     *            buddy id
     * @param sessionType
     *            type of presence session to start
     * @return PresenceInfo of the session
     */
    PresenceInfo createSession(SipUri contact, long sessionType);
    
}
