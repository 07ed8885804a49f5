/*
 * Abstract contract for sending a text message to a SIP URI, either plainly or with a Handler plus
 * a tag or message id.
 */
package app.sip.manager;

import android.os.Handler;

import com.jalvatra.sip.SipUri;

public abstract class SipMessageSender
{

	public abstract void send(SipUri to, String msgText);

	public abstract void sendWithHandler(SipUri to, String msgText, Handler handler, String tag);

	public abstract void sendWithCallback(SipUri to, String msgText, Handler handler, String msg_id);


}
