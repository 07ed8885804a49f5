package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import base.voip.log.Logger;
import app.sip.manager.SipClient;
import app.sip.manager.SipMessageSender;

import com.jalvatra.sip.SipUri;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import app.sip.UriListener;

import unique.packagename.VippieApplication;

/**
 * Tracks pending SIP messages per call or user with delayed handler messages, and fans received
 * SIP INFO bodies out to listeners.
 */
public class SipMessagesManager extends SipMessageSender {
    public static class MessagesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.netlive.pbx.SIP_INFO_MSG".equals(intent.getAction())) {
                String xmlPattern = intent.getStringExtra("EXTRA_SIP_INFO_BODY");
                SipUri uri = SipUri.parse(intent.getStringExtra("EXTRA_URI"));
                String xmlPatternData = "";
                try {
                    // Keeps the text from the first "<?xml" through the first "</info>" after it.
                    // For example, "a<?xml?><info>x</info>b" yields "<?xml?><info>x</info>". A
                    // null body throws here and is logged.
                    int idxStart = xmlPattern.indexOf("<?xml");
                    int idxEnd = xmlPattern.indexOf("</info>", idxStart);
                    if (idxStart >= 0 && idxEnd >= 0) {
                        xmlPatternData = xmlPattern.substring(idxStart, idxEnd + "</info>".length());
                    }
                } catch (Exception e) {
                    String errMsg = "SipMessagesManager: error parsing sipinfo: " + xmlPattern;
                    Logger.errorLogger.warnException(errMsg, e);
                }
                // Listeners are not called when either marker is missing.
                if (!"".equals(xmlPatternData)) {
                    SipManager manager = (SipManager) VippieApplication.getSipManager();
                    // Listeners are taken from the singleton manager, not from this receiver.
                    SipMessagesManager messagesManager = manager.messagesManager;
                    for( UriListener l : messagesManager.listeners) {
                        l.onUriUpdated(uri, xmlPatternData);
                    }
                }
            }
        }
    }

    /**
     * Listeners notified about received SIP INFO messages
     **/
    public final CopyOnWriteArraySet<UriListener> listeners =
            new CopyOnWriteArraySet<UriListener>();


    public void clear() {
    }

    public HashMap<String, String> callUris = new HashMap<String, String>();

    public SipMessagesManager() {
    }

    public @Override void sendWithHandler(SipUri sipUri, String callId, Handler handler, String msgId) {
        // For callId "-1" the entry is keyed by user with value "-1"; otherwise it is keyed by
        // callId with the host.
        if (callId.equals("-1")) {
            callUris.put(sipUri.getUser(), "-1");
        } else {
            callUris.put(callId, sipUri.host);
        }
        Message msg = new Message();
        msg.what = 10;
        msg.obj = sipUri;
        // callId must be numeric; otherwise parseInt throws NumberFormatException before anything
        // is sent.
        msg.arg1 = Integer.parseInt(callId);

        String msgIndex = sipUri.getUser();
        // The user part is cut to 7 characters so it fits an int. For example, "123456789" becomes
        // 1234567; it must still be numeric.
        if (msgIndex.length() > 7)
            msgIndex = msgIndex.substring(0, 7);
        if (callId.equals("-1"))
            handler.removeMessages(Integer.parseInt(msgId));
        else
            handler.removeMessages(Integer.parseInt(msgIndex));
        // The what 10 message is delivered after 13 seconds unless it is removed first.
        handler.sendMessageDelayed(msg, 13000);
    }

    public @Override void sendWithCallback(SipUri sipUri, String callId, Handler handler, String msgId) {
        if (callId.equals("-1")) {
            callUris.remove(sipUri.getUser());
        } else {
            callUris.remove(callId);
        }
        String msgIndex = sipUri.getUser();
        if (msgIndex.length() > 7)
            msgIndex = msgIndex.substring(0, 7);
        // msgId must be numeric. Pending messages whose what equals it are dropped.
        handler.removeMessages(Integer.parseInt(msgId));
    }

    public @Override void send(SipUri sipUri, String callId) {
        // Only forgets the mapping; no handler message is touched.
        if (callId.equals("-1")) {
            callUris.remove(sipUri.getUser());
        } else {
            callUris.remove(callId);
        }
    }

    public void attach(SipClient sipManager) {
    }

}
