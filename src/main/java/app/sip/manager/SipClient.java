package app.sip.manager;

/**
 * 
 * SipManager Interface responsible for SipClient 
 * 
 *
 */
public interface SipClient
{
    
    /**
     * Wraps an underlying cause. The only constructor requires one.
     */
    public static class SipClientException extends Exception
    {
        public SipClientException(Throwable t)
        {
            super(t);
        }
    }
    
    /**
     * base sip client listener 
     */
    public static interface SipClientListener
    {
        /**
         * AbstractSipManager calls these on the thread that raised the event. SipVideoConfigurator
         * leaves every method except onStarted empty.
         */
        void onCreated(SipClient manager);
        
        /**
         * @param manager
         *            manager object
         * @param status
         *            register status (like 302, 200, etc.)
         * @param lastStatus
         *            previous register status, 0 after the sip stack was
         *            stopped
         */
        void onRegistrationResult(SipClient manager, int status, int lastStatus, String reason);
        
        /**
         * notify observer that sip stack started
         * 
         * @param manager
         *            object
         */
        void onStarted(SipClient manager);
        
        /**
         * notify observer that sip stack has been stopped successfully
         * 
         * @param manager
         */
        void onStopped(SipClient manager);
        
        void onRestart(SipClient manager);
        
        void onFailed(SipClient manager);
    }
    
}
