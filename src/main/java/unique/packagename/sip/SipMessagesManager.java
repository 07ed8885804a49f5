package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import common.util.log.Logger;
import app.sip.manager.SipClient;
import app.sip.manager.SipMessageSender;

import com.jalvatra.sip.SipUri;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import app.sip.UriListener;

import unique.packagename.VippieApplication;

/**
 * Tracks pending SIP messages per call or user with delayed handler messages, and fans received
 * SIP INFO bodies out to listeners. Typing INFOs ("<typing_state>start|stop</typing_state>",
 * optionally "<group_id>N</group_id>") also feed the typing store: statusByLogin for one-to-one
 * chats, displayNames for group chats.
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
                    Logger.ErrorLogger.warn(errMsg, e);
                }
                // Listeners are not called when either marker is missing.
                if (!"".equals(xmlPatternData)) {
                    SipManager manager = (SipManager) VippieApplication.getSipManager();
                    // Listeners are taken from the singleton manager, not from this receiver.
                    SipMessagesManager messagesManager = manager.messagesManager;
                    messagesManager.storeTypingState(uri, xmlPatternData);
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


    /**
     * Who is typing in one-to-one chats: login of the peer to the name it typed under.
     */
    public final HashMap<String, String> statusByLogin = new HashMap<String, String>();
    /**
     * Who is typing in group chats: group number to the typing member's display name.
     */
    public final HashMap<String, String> displayNames = new HashMap<String, String>();
    /**
     * A typing state with no "stop" expires after this long.
     */
    public static final long TYPING_TIMEOUT_MS = 15000L;
    public final Handler expiryHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            removeTypingMessage((SipUri) msg.obj, String.valueOf(msg.arg1));
            return true;
        }
    });

    public void clear() {
        synchronized (this) {
            statusByLogin.clear();
            displayNames.clear();
        }
        expiryHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Feeds the typing store from a received INFO body; other bodies are ignored.
     */
    public void storeTypingState(SipUri user, String body) {
        int start = body.indexOf("<typing_state>");
        int end = body.indexOf("</typing_state>");
        if (user == null || start < 0 || end < start) {
            return;
        }
        String state = body.substring(start + "<typing_state>".length(), end);
        String groupId = "-1";
        int groupStart = body.indexOf("<group_id>");
        int groupEnd = body.indexOf("</group_id>");
        if (groupStart >= 0 && groupEnd > groupStart) {
            groupId = body.substring(groupStart + "<group_id>".length(), groupEnd);
        }
        if ("start".equals(state)) {
            addTyping(user, groupId, null, user.getUser());
        } else {
            removeTyping(user, groupId, null, user.getUser());
        }
    }

    /**
     * Marks user as typing in the chat (groupId "-1" for one-to-one). The state expires after
     * TYPING_TIMEOUT_MS: handler (or this manager when null) then gets a message with the user in
     * obj and the group id in arg1, and must call removeTypingMessage.
     */
    public void addTyping(SipUri user, String groupId, Handler handler, String userName) {
        synchronized (this) {
            if ("-1".equals(groupId)) {
                statusByLogin.put(user.getUser(), userName);
            } else {
                displayNames.put(groupId, TextUtils.isEmpty(user.displayName) ? userName : user.displayName);
            }
        }
        Handler target = handler != null ? handler : expiryHandler;
        int what = typingWhat(user, groupId);
        target.removeMessages(what);
        Message msg = target.obtainMessage(what, user);
        msg.arg1 = parseGroupId(groupId);
        target.sendMessageDelayed(msg, TYPING_TIMEOUT_MS);
    }

    /**
     * The user stopped typing: drops its state and its pending expiry.
     */
    public void removeTyping(SipUri user, String groupId, Handler handler, String userName) {
        Handler target = handler != null ? handler : expiryHandler;
        target.removeMessages(typingWhat(user, groupId));
        removeTypingMessage(user, groupId);
    }

    /**
     * Drops the typing state of user in the chat.
     */
    public void removeTypingMessage(SipUri user, String groupId) {
        synchronized (this) {
            if ("-1".equals(groupId)) {
                statusByLogin.remove(user.getUser());
            } else {
                displayNames.remove(groupId);
            }
        }
    }

    /**
     * True when someone types in the chat with this number (a login, or a group number).
     */
    public synchronized boolean isTyping(String number) {
        return !TextUtils.isEmpty(statusByLogin.get(number)) || !TextUtils.isEmpty(displayNames.get(number));
    }

    private static int typingWhat(SipUri user, String groupId) {
        // 1000 and up, clear of the what 10 used by sendWithHandler
        return 1000 + ((String.valueOf(user.getUser()) + "/" + groupId).hashCode() & 0x3fffffff);
    }

    private static int parseGroupId(String groupId) {
        try {
            return Integer.parseInt(groupId);
        } catch (NumberFormatException e) {
            return -1;
        }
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
