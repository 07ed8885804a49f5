package app.sip;

import com.jalvatra.sip.SipUri;

/**
 * Uri listener interface.
 */
public interface UriListener {

    /**
     * Called with a sip uri and a text.
     *
     * @param sipUri sip uri.
     * @param text   text.
     */
    void onUriUpdated(SipUri sipUri, String text);
}
