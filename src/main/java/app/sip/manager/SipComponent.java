package app.sip.manager;

/* Marker interface for independent sip features */
public interface SipComponent
{
    
}
