/*
 * Base SIP client state shared by concrete managers. It tracks the last registration status, the
 * busy, registered and running flags, and a set of listeners. Registration outcomes arrive through
 * handleRegistrationResult. That method updates the flags, saves a was-registered setting on
 * success, passes the result to every listener together with the previous status, and then records
 * the new one. A 408 result stops the client through stop(), which subclasses may override.
 * notifyStopped resets the last status to 0 before telling listeners, so the next result is
 * reported with lastStatus 0.
 */
package app.sip.manager;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public abstract class AbstractSipManager implements SipClient
{
    /**
     * Last registration status code; it is 0 until a result arrives and again after notifyStopped.
     */
    public int lastStatus;
    public boolean busy;
    public boolean registered;
    /** Set once registration has been asked for, cleared by stop(). */
    public boolean running;
    
    // listeners
    public CopyOnWriteArraySet<SipClientListener> listeners = new CopyOnWriteArraySet<SipClientListener>();
    
    /**
     * add listener
     * 
     * @param listener
     *            new listener
     */
    public void addListener(SipClientListener listener)
    {
        if (listener != null)
            listeners.add(listener);
    }
    
    /**
     * remove listener
     * 
     * @param listener
     *            listener to remove
     */
    public void removeListener(SipClientListener listener)
    {
        if (listener != null)
            listeners.remove(listener);
    }
    
    /**
     * notify listeners that sip stack started
     */
    public void notifyStarted()
    {
        // Iterating a copy-on-write set works on a snapshot, so a listener may add or remove
        // listeners during its callback without breaking the loop.
        for (SipClientListener listener : listeners)
            listener.onStarted(this);
    }
    
    /**
     * notify listeners that sip stack stopped
     * 
     * @throws SipClientException
     */
    public void notifyStopped() throws SipClientException
    {
        this.lastStatus = 0;
        for (SipClientListener listener : listeners)
            listener.onStopped(this);
    }
    
    public boolean isBusy()
    {
        return busy;
    }
    
    /**
     * stop sip stack
     */
    public void stop() throws SipClientException
    {
        this.busy = false;
        this.running = false;
    }
    
    /**
     * Marks the client running; subclasses start the stack registration after calling this.
     */
    public void register() throws SipClientException
    {
        this.running = true;
    }
    
    /**
     * Sets the registration state without notifying listeners, e.g. 0 once the stack has stopped.
     */
    public void setRegistrationStatus(int status)
    {
        this.lastStatus = status;
        // Only 200 counts as registered; any other code, including 0, clears the flag.
        this.registered = status == 200;
    }
    
    public void handleRegistrationResult(int result, String info)
    {
        String.format("onRegistrationResult: %d |Extra info: %s, last status: %d ", result, info, lastStatus);
        busy = false;
        // Any result ends the pending operation, so busy is cleared whatever the code is.
        registered = result == 200;
        if (registered)
        {
            SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
            // The flag is written to file only when setBooleanValue reports success; otherwise
            // only a warning is logged.
            boolean success = settings.store.setBooleanValue("settings_key_was_registered", true);
            if (success)
            {
                settings.store.saveToFile();
                String message = String.format("wasRegistered changed to: %b", true);
                Logger.ErrorLogger.verbose(message);
            }
            else
            {
                Logger.ErrorLogger.warn("Couldn't save wasRegistered value in settings");
            }
        }
        
        // Listeners get the previous status because lastStatus is overwritten only after this
        // loop, e.g. 401 followed by 200 reaches them as status 200, lastStatus 401.
        for (SipClientListener listener : listeners)
            listener.onRegistrationResult(this, result, lastStatus, info);
        
        lastStatus = result;
        // A 408 request timeout stops the client; if stop fails, the exception is only logged and
        // not rethrown.
        if (result == 408)
        {
            try
            {
                stop();
            }
            catch (SipClientException e)
            {
            	Log.e("AbstractSipManager", "cannot restart transport");
            }
        }
    }
    
    public void handleRegistrationResult(int result)
    {
        // Delegates with null as the extra info, which listeners then receive as the reason.
        handleRegistrationResult(result, null);
    }
    
}
