/*
 * Keeps one SIP session's state in static fields and sends most outgoing SIP operations through
 * PJSIPWrapper while holding the shared lock. init installs a SipEventListener, applies the proxy,
 * NAT, user-agent and media-security settings, starts the stack and only then sets initialized.
 * register then builds the account from stored settings and the current profile. Later calls check
 * initialized or isRegistered before acting, and release removes accounts and tears the stack
 * down. Outgoing messages wait in pendingEvents, keyed by confId, until the listener's
 * pager-status callback removes them, and the listener caches each call's state in callStates.
 */
package app.push.error;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.core.contacts.auth.AccountHelper;
import common.util.log.Logger;
import app.events.groupchat.EventFactoryRegistry;
import app.events.registry.ReferenceResolver;
import app.events.registry.ResolverRegistry;
import app.events.sync.EventSyncManager;
import app.events.sync.NetworkEventSyncManager;
import app.events.sync2.EventsSyncService;
import app.notification.NotificationService;
import app.preferences.SettingsProvider;
import app.profile.PreferencesProfile;
import app.profile.ProfileRepository;
import app.util.AppUtils;
import app.util.StringBuilders;
import app.util3.AppConfig;

import com.jalvatra.contacts.Contact;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import event.parser.AttachmentBodyParser;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import sync.CommandRegistry;
import sync.CommandHandler;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.settings.SettingsManagerImpl;

public class PJSIPManager {

    /**
     * Used for local broadcasts, activity launches and account removal; broadcast drops intents
     * while this is null, but several listener callbacks use it directly.
     */
    public static Context appContext;
    /**
     * -1 means no account. createOrModifyAccount passes the current id back to the wrapper and
     * stores the returned one, and release resets it to -1 after a successful remove.
     */
    public static int accountId = -1;
    /**
     * Written by createOrModifyAccount; sendInfo and sendMessage rebuild the From URI from these
     * values on every send.
     */
    public static String domain, user, displayName, proxy;
    /**
     * transportMode comes from the TLS-port setting in init and picks the suffix in
     * getTransportParam; port is copied onto target URIs by makeCall, sendInfo and
     * subscribeForPresence.
     */
    public static int port, transportMode;
    /**
     * Set true only at the end of init, after both PJSIPWrapper.init and main return 0, and
     * cleared first thing in release.
     */
    public static boolean initialized;

    /**
     * Serializes calls into PJSIPWrapper. configure's helpers take it again while init already
     * holds it, which works because Java monitors are reentrant.
     */
    public static final Object lock = new Object();

    /**
     * Has its own monitor, separate from lock, so the pager-status callback can remove entries
     * without waiting for a wrapper call to finish.
     */
    public static final HashMap<String, EventData> pendingEvents = new HashMap<String, EventData>();

    /** Last reported state of each call, by call id. */
    public static final HashMap<Integer, Integer> callStates = new HashMap<Integer, Integer>();

    /**
     * The last state reported for the call (0..7, see AbstractSipCall.stateName), or -1 for a call
     * the stack never reported.
     */
    public static int getCallStatus(int call_id) {
        // Guarded because the listener's call-state callback writes the map while callers read it.
        // An unknown id falls through to -1.
        synchronized (callStates) {
            Integer state = callStates.get(call_id);
            return state == null ? -1 : state;
        }
    }

    /**
     * True once the wrapper has handed back an account id; it does not reflect whether the server
     * accepted the registration.
     */
    public static boolean isRegistered() {
        return accountId >= 0;
    }

    /**
     * Sends only inside the app process through LocalBroadcastManager. When appContext is null the
     * intent is silently dropped.
     */
    public static void broadcast(final Intent intent) {
        if (appContext != null) {
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    /**
     * For example, transportMode 2 makes a URI end in ";lr;transport=tls"; mode 0 and any unlisted
     * value add nothing, leaving the transport choice to the URI defaults.
     */
    public static String getTransportParam() {
        switch (PJSIPManager.transportMode) {
            case 1:
                return ";lr;transport=tcp";
            case 2:
                return ";lr;transport=tls";
            default:
                return "";
        }
    }

    public static int mapRegState(int status) {
        return status;
    }

    /**
     * A string of one space counts as non-empty, so only null and "" return true.
     */
    public static boolean isNullOrEmpty(String s) {
        if (s == null || s.equals(""))
            return true;
        return false;
    }

    /**
     * Stores the connection fields, builds the registrar, contact and From URIs, and creates or
     * updates the wrapper account. It does not check initialized, so register calls it only after
     * that check.
     */
    public static void createOrModifyAccount(String extension, String password, String aDomain, int aPort,
            String aProxy, String aDisplayName, boolean allowSipRewrite, boolean privateImages) {
        domain = aDomain;
        user = extension;
        displayName = aDisplayName;
        proxy = aProxy;
        port = aPort;

        // Empty values become null so the later proxy != null test picks the extension instead,
        // and so an empty display name is not written into the From URI.
        if (isNullOrEmpty(displayName))
            displayName = null;
        if (isNullOrEmpty(proxy))
            proxy = null;

        // registrar and contact are read from sipUri before displayName is stored into it, so
        // only fromUri is built after that change. Addresses without a host dial this domain.
        SipUri.defaultHost = domain;
        // Built with an empty display name, so registrar and contact carry only user, host, port
        // and transport; for example, with mode 1 the transport suffix ";lr;transport=tcp" is part
        // of both strings.
        SipUri sipUri = new SipUri(user, domain, port, "", PJSIPManager.getTransportParam());
        final String registrar = sipUri.toFullUri();
        String contact = sipUri.toFullUri();
        // Only the contact string gets the ";hide" parameter; the registrar string stays plain.
        contact += ";hide";

        sipUri.displayName = displayName;
        String fromUri = sipUri.toFullUri();

        // Wraps the device id in a urn:uuid form; the same string is passed on every call for this
        // device.
        String instanceId = String.format("<urn:uuid:%s>", AppUtils.getDeviceId());

        Logger.ErrorLogger.debug(String.format("SIP createOrModifyAccount: from=%s reguri=%s instance=%s",
                fromUri, registrar, instanceId));

        synchronized (lock) {
            // The fifth argument is the proxy when one is set, else the extension. Passing the old
            // accountId lets the wrapper update that account, and a negative result makes
            // isRegistered false and makes register throw.
            accountId = PJSIPWrapper.createOrModifyAccount(fromUri, registrar, "*",
                    proxy != null ? proxy : user, password, contact, true,
                    allowSipRewrite, privateImages, instanceId, accountId);
        }
    }

    /**
     * Does nothing before init. When the stored user name is empty, no account is created and the
     * call throws unless an earlier account id is still held.
     */
    public static void register() throws RequestException {
        if (initialized == false) {
            Logger.ErrorLogger.warn("PJSIPManager not inited - ignoring register");
            return;
        }

        SettingsProvider settingsProvider = VippieApplication.getSettingsProvider();
        SettingsManagerImpl.getInstance();

        // display name from the profile's first and last name
        String fullName;
        // Builds the display name, for example first "Ann" and last "" gives "Ann", "" and "Lee"
        // gives "Lee", both gives "Ann Lee", and both empty gives "".
        if (TextUtils.isEmpty(((PreferencesProfile) ProfileRepository.getCurrentProfile()).getFirstName())) {
            fullName = !TextUtils.isEmpty(((PreferencesProfile) ProfileRepository.getCurrentProfile()).getLastName())
                    ? ((PreferencesProfile) ProfileRepository.getCurrentProfile()).getLastName() : "";
        } else if (TextUtils.isEmpty(((PreferencesProfile) ProfileRepository.getCurrentProfile()).getLastName())) {
            fullName = ((PreferencesProfile) ProfileRepository.getCurrentProfile()).getFirstName();
        } else {
            fullName = ((PreferencesProfile) ProfileRepository.getCurrentProfile()).getFirstName() + " "
                    + ((PreferencesProfile) ProfileRepository.getCurrentProfile()).getLastName();
        }

        SettingsManagerImpl settings = (SettingsManagerImpl) settingsProvider;
        if (!TextUtils.isEmpty(settings.getUserName())) {
            String sipUser = settings.getUserName();
            String sipPassword = settings.getPassword();
            String sipServer = settings.getSipServer();
            int sipPort = settings.store.settings.get("settings_key_sip_port").getIntValue();
            String sipProxy = settings.getOutboundProxy();
            boolean allowContactRewrite = false;
            // A missing or unreadable contact-rewrite setting leaves the flag false rather than
            // aborting registration.
            try {
                allowContactRewrite = settings.store.settings.get("settings_key_allow_contact_rewrite")
                        .getBooleanValue();
            } catch (Exception ignore) {
            }
            createOrModifyAccount(sipUser, sipPassword, sipServer, sipPort, sipProxy, fullName,
                    allowContactRewrite, false);
        }

        Logger.ErrorLogger.debug("PJSIPManager createOrModifyAccount: id=" + accountId);
        if (accountId < 0) {
            throw new RequestException("PJSIPWrapper.register(): accountId=" + accountId);
        }
    }

    public static void unregister() {
        if (initialized == false) {
            Logger.ErrorLogger.warn("PJSIPManager not inited - ignoring unregister");
            return;
        }

        synchronized (lock) {
            PJSIPWrapper.unregisterAccount2(accountId);
        }
    }

    /**
     * Also triggered by the listener when a message gets a 408 pager status, so a timed-out send
     * resets the transport.
     */
    public static void onNetworkChanged() {
        if (initialized == false) {
            Logger.ErrorLogger.warn("PJSIPManager not inited - ignoring networkChanged");
            return;
        }

        synchronized (lock) {
            PJSIPWrapper.networkChanged(accountId);
        }
    }

    /**
     * A negative id is logged and ignored. A non-zero wrapper status turns into a
     * RequestException.
     */
    public static void hangup(int call_id) throws RequestException {
        if (initialized == false) {
            Logger.ErrorLogger.warn("PJSIPManager not inited - ignoring release call");
            return;
        }
        synchronized (lock) {
            if (call_id >= 0) {
                int status = PJSIPWrapper.hangupCall(call_id);
                if (status != 0) {
                    throw new RequestException("PJSIPWrapper.makeCall: status=" + status);
                }
                Logger.ErrorLogger.warn("PJSIPManager releasing call with id < 0 ignored");
            } else {
                Logger.ErrorLogger.warn("PJSIPManager releasing call with id < 0 ignored");
            }
        }
    }

    /**
     * Asks the wrapper to register the current account; the returned status is only logged, so
     * failures never reach the caller.
     */
    public static void registerAccount() throws RequestException {
        if (initialized == false) {
            Logger.ErrorLogger.warn("PJSIPManager not inited - ignoring register");
            return;
        }

        Logger.ErrorLogger.debug("PJSIPManager register accound id:" + accountId);

        synchronized (lock) {
            int status = PJSIPWrapper.registerAccount(accountId);
            Logger.ErrorLogger.error("PJSIPManager register: status = " + status);
        }
    }

    /**
     * Returns -1 without calling the stack before init, but throws when no account exists. The
     * target URI object is changed in place: its port, transport suffix and display name are
     * replaced with this account's values.
     */
    public static int makeCall(SipUri sipUri, boolean video_call, boolean is_internal) throws RequestException {
        if (initialized == false) {
            Logger.ErrorLogger.warn("PJSIPManager not inited - ignoring call");
            return -1;
        }

        if (accountId < 0)
            throw new RequestException("PJSIPWrapper.makeCall: Account not registered");

        // The target's port and transport suffix are overwritten with this account's, replacing
        // whatever the caller set.
        sipUri.port = port;
        sipUri.displayName = "";
        sipUri.transport = PJSIPManager.getTransportParam();
        sipUri.displayName = "";

        Logger.ErrorLogger.debug(String.format("PJSIPManager make call - uri: %s", sipUri));

        synchronized (lock) {
            Log.e("Testy", "Helllllo10");
            // Spaces are removed from the final URI string, so "sip:123 456@host" is dialled as
            // "sip:123456@host". A negative call id from the wrapper becomes a RequestException.
            int call_id = PJSIPWrapper.makeCall(accountId, sipUri.toUriString().replaceAll(" ", ""), video_call, is_internal);
            if (call_id < 0) {
                throw new RequestException("PJSIPWrapper.makeCall: callId=" + call_id);
            }
            return call_id;
        }
    }

    /**
     * Unlike makeCall, this keeps the caller's port and display name, sends the full URI form, and
     * passes the replace value through unchanged.
     */
    public static int makeCallToParking(SipUri sipUri, boolean video_call, String replace) throws RequestException {
        if (initialized == false) {
            Logger.ErrorLogger.warn("PJSIPManager not inited - ignoring call");
            return -1;
        }

        if (accountId < 0)
            throw new RequestException("PJSIPWrapper.makeCall: Account not registered");

        sipUri.transport = PJSIPManager.getTransportParam();

        Logger.ErrorLogger.debug(String.format("PJSIPManager make call - uri: %s replaceHeader:%s", sipUri, replace));

        synchronized (lock) {
            int call_id = PJSIPWrapper.makeCallToParking(accountId, sipUri.toFullUri(), video_call, replace);
            if (call_id < 0) {
                throw new RequestException("PJSIPWrapper.makeCall: callId=" + call_id);
            }
            return call_id;
        }
    }

    /**
     * Returns 1 only when the wrapper reports status 0. Every failure and the not-initialized case
     * return 0, so callers cannot tell these apart.
     */
    public static int enableVideoReinvite(int call_id) {
        if (initialized == false) {
            Logger.ErrorLogger.warn("PJSIPManager not inited - ignoring call set video");
            return 0;
        }

        synchronized (lock) {
            int status = PJSIPWrapper.setCallReInvite(call_id);
            if (status == 0) {
                return 1;
            }
            Log.e("PJSIPWrapper", "PJSIPWrapper.setCallReinvite: status=" + status);
        }
        return 0;
    }

    /**
     * Returns -10 when the wrapper reports status 0, -11 for any other status and 0 before init;
     * despite the throws clause it never raises RequestException.
     */
    public static int answerCall(int call_id, int status_code, boolean video_mode_switch) throws RequestException {
        if (initialized == false) {
            Logger.ErrorLogger.warn("PJSIPManager not inited - ignoring answer call");
            return 0;
        }

        synchronized (lock) {
            int status = PJSIPWrapper.answerCall(call_id, status_code, video_mode_switch);
            if (status == 0) {
                return -10;
            }
            Log.e("PJSIPWrapper", "PJSIPWrapper.answerCall: status=" + status);
        }
        return -11;
    }

    /**
     * A non-zero status from the wrapper becomes a RequestException; the state argument is passed
     * through unchanged for hold and resume.
     */
    public static void setCallHold(int call_id, boolean state) throws RequestException {
        if (initialized == false) {
            Logger.ErrorLogger.warn("PJSIPManager not inited - ignoring call hold");
            return;
        }

        synchronized (lock) {
            int status = PJSIPWrapper.setCallHold(call_id, state);
            if (status != 0) {
                throw new RequestException("PJSIPWrapper.setCallHold: status=" + status);
            }
        }
    }

    /**
     * Only the transport suffix of the target is replaced; its port stays as the caller set it,
     * unlike makeCall.
     */
    public static void transferCall(int call_id, SipUri sipUri) throws RequestException {
        if (initialized == false) {
            Logger.ErrorLogger.warn("PJSIPManager not inited - ignoring transfer call");
            return;
        }
        sipUri.transport = PJSIPManager.getTransportParam();

        synchronized (lock) {
            int status = PJSIPWrapper.transferCall(call_id, sipUri.toUriString());
            if (status != 0) {
                throw new RequestException("PJSIPWrapper.transferCall: status=" + status);
            }
        }
    }

    /**
     * Gated on isRegistered rather than initialized, so it needs an account id. The target URI is
     * changed in place to this account's port and transport.
     */
    public static void sendInfo(String infoBody, SipUri sipUri, String info_content_type, String info_content_disposition) throws RequestException {
        if (isRegistered() == false) {
            Logger.ErrorLogger.warn("PJSIPManager not inited - send info");
            return;
        }

        SipUri from = new SipUri(user, domain, port, displayName, PJSIPManager.getTransportParam());
        String fromUri = from.toFullUri();

        String bodyStr = infoBody;

        // A one-character body is padded, so "1" is sent as "1 "; longer bodies and the empty body
        // are sent as given.
        if (infoBody.length() == 1) {
            bodyStr += " ";
        }

        sipUri.port = port;
        sipUri.transport = PJSIPManager.getTransportParam();

        Logger.ErrorLogger.debug(String.format("PJSIPManager - send info - uri: %s from: %s callId: %smessage: %d char(s)",
                sipUri, fromUri, info_content_disposition, infoBody.length()));

        synchronized (lock) {
            int sendStatus = PJSIPWrapper.sendInfo(accountId, bodyStr, sipUri.toUriString(), fromUri,
                    info_content_type, info_content_disposition);

            Logger.ErrorLogger.debug(String.format("PJSIPWrapper send info - status: %d uri: %s", sendStatus, sipUri));

            if (sendStatus != 0) {
                throw new RequestException("PJSIPWrapper.sendInfo: status=" + sendStatus);
            }
        }
    }

    /**
     * Returns -1 when no account appears in time, 0 when the same confId is already in flight, and
     * otherwise the wrapper's send status, where 0 means the send was accepted.
     */
    public static int sendMessage(EventData event) {
        // Waits for an account at most three times: the counter goes 4→3, 3→2 and 2→1, with a
        // one-second sleep after each, and at 0 the loop ends, so about three seconds in total.
        int counter = 4;
        while (isRegistered() == false) {

            if (--counter <= 0)
                break;
            SystemClock.sleep(1000);
        }
        if (isRegistered() == false) {
            Logger.ErrorLogger.warn("PJSIPManager not inited - send message");
            return -1;
        }

        synchronized (pendingEvents) {
            // A quick early exit for duplicates; the check is repeated under lock because the
            // monitor is released in between.
            if (pendingEvents.containsKey(event.confId) == true) {
                Logger.ErrorLogger.debug("PJSIPManager - message already in pending transactions. Send canceled for confId:" + event.confId);
                return 0;
            }
        }

        String bodyStr = null;

        // Incoming events send receipts: state 0 sends "~[CONF:id]", state 1 once no longer new
        // sends "~[READ:id]", and any other state sends an empty body. Outgoing paid events send
        // the preview text, and other outgoing events send "~[ID:id]" followed by body, replay
        // JSON and preview.
        if (event.isIncoming()) {
            if (event.state == 0) {
                bodyStr = String.format("~[CONF:%s]", event.confId);
            }
            else if (event.state == 1 && event.isNew() == false) {
                bodyStr = String.format("~[READ:%s]", event.confId);
            }
            else {
                Log.w("EventData", "Unknow state for event:" + event.toString());
                bodyStr = "";
            }

        }
        else {
            if (event.paid) {
                bodyStr = event.getPreviewText();
            }
            else {
                bodyStr = String.format("~[ID:%s]%s", event.confId, event.getBody() + event.toReplayJson() + event.getPreviewText());
            }
        }

        SipUri from = new SipUri(user, domain, port, displayName, PJSIPManager.getTransportParam());

        String fromUri = from.toFullUri();

        String messageBody = bodyStr;
        if (bodyStr.length() == 1) {
            messageBody += " ";
        }

        // The target comes from the event; only its transport suffix is overwritten here, so the
        // event's own port is kept.
        SipUri sipUri = event.toSipFormattedUri();

        sipUri.transport = PJSIPManager.getTransportParam();

        Logger.ErrorLogger.debug(String.format("PJSIPManager - send message - uri: %s from: %s uri1: %s message: %d char(s) confirmationId: %s",
                sipUri, fromUri, sipUri, bodyStr.length(), event.confId));

        synchronized (lock) {
            // event.confId is passed as the transaction key. The pager status callback looks it up
            // as event_hash, so the wrapper must report the same string back for the entry to be
            // removed.
            // Tracked before sending, as the pager status can arrive before sendSMS returns.
            synchronized (pendingEvents) {
                // Checking and inserting inside one synchronized block means two threads sending
                // the same confId cannot both reach sendSMS.
                if (pendingEvents.containsKey(event.confId)) {
                    return 0;
                }
                pendingEvents.put(event.confId, event);
            }
            int status = PJSIPWrapper.sendSMS(accountId, messageBody, sipUri.toUriString(), fromUri, "text/plain", null, event.confId);
            Logger.ErrorLogger.debug(String.format("PJSIPWrapper sendSMS - status: %d uri: %s", status, sipUri));
            // A refused send drops its entry at once, so a later retry of the same confId is not
            // rejected as a duplicate.
            if (status != 0) {
                synchronized (pendingEvents) {
                    pendingEvents.remove(event.confId);
                }
            }
            return status;
        }
    }

    /**
     * Returns -1 before init, otherwise the wrapper's result for publishing the given status and
     * note on the current account.
     */
    public static int publishMyPresence(int status, String note) {
        if (initialized == false) {
            Logger.ErrorLogger.warn("PJSIPManager not inited - ignoring publishMyPresence");
            return -1;
        }

        synchronized (lock) {
            return PJSIPWrapper.publishMyPresence(PJSIPManager.accountId, status, note);
        }
    }

    /**
     * Returns -1 before init. The target URI is changed in place to this account's port and
     * transport before its full form is subscribed or unsubscribed.
     */
    public static int subscribeForPresence(SipUri sipUri, boolean subscribe) {
        if (initialized == false) {
            Logger.ErrorLogger.warn("PJSIPManager not inited - ignoring subscribeForPresence");
            return -1;
        }

        sipUri.port = port;
        sipUri.transport = PJSIPManager.getTransportParam();

        Logger.ErrorLogger.warn(String.format("PJSIPManager subscribe to presence:%s subscribe:%b", sipUri, subscribe));

        synchronized (lock) {
            return PJSIPWrapper.subscribeForPresence(sipUri.toFullUri(), subscribe);
        }
    }

    /**
     * Installed by init as the stack's listener. Most callbacks turn their arguments into local
     * broadcasts with EXTRA_ keys. The exceptions are registration code 403, which clears the
     * device account, the incoming call, which starts an activity, the incoming message, which is
     * stored as an event, and the pager status, which completes a pending send.
     */
    public static final class SipEventListener implements PJSIPWrapper.a_2 {
        @Override
        public void a(int call_id, int state, int last_status, String last_status_text) {
            // The state is recorded before the broadcast, so a receiver that calls getCallStatus
            // sees the new value.
            synchronized (callStates) {
                callStates.put(call_id, state);
            }
            Intent i = new Intent("com.netlive.pbx.CALLSTATE_CHANGED");
            i.putExtra("EXTRA_CALL_ID", call_id);
            i.putExtra("EXTRA_CALLSTATE", state);
            i.putExtra("EXTRA_STATUS", last_status);
            i.putExtra("EXTRA_STATUS_INFO", last_status_text);
            broadcast(i);
        }

        @Override
        public void b() {
            Logger.ErrorLogger.debug("PJSIPManager Account set");
            final Intent i = new Intent("com.netlive.pbx.SIP_ACOUNTS_MSG");
            // Uses appContext directly instead of broadcast, so this path has no null check.
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
        }

        @Override
        public void b(int call_id, int is_video_call_requested) {
            final Intent i = new Intent("com.netlive.pbx.VIDEOMODE_CHANGED");
            i.putExtra("EXTRA_CALL_ID", call_id);
            i.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", is_video_call_requested);
            broadcast(i);
        }

        @Override
        public void a(int account_id, int status, String statusText) {
            // Code 403 marks the main screen for launch and removes the device account instead of
            // broadcasting. Every other code, for example 200 or 408, is broadcast with its status
            // text.
            switch (status) {
                case 403:
                    VippieApplication.pendingMainLaunch = true;

                    clearAccount();
                    break;

                default:
                    mapRegState(status);
                    Intent i = new Intent("com.netlive.pbx.REGSTATE_CHANGED");
                    i.putExtra("EXTRA_REGSTATE", status);
                    i.putExtra("EXTRA_REGSTATE_INFO", statusText);
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
            }
        }

        /**
         * Cancels contacts sync for the device account and removes it; the removal callback
         * re-runs service setup and calls this again. The repetition ends once AccountHelper finds
         * no account, and then the application exits.
         */
        public final void clearAccount() {
            AccountManager accountManager = AccountManager.get(appContext);

            Account account = AccountHelper.getAccount(appContext);
            if (account != null) {
                ContentResolver.cancelSync(account, "com.android.contacts");
                accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        VippieApplication.initServices(appContext);
                        clearAccount();
                    }
                }, null);
            } else {
                VippieApplication.exitApplication();
            }
        }

        @Override
        public void a(int call_id, int audioMediaState) {
            Intent i = new Intent("com.netlive.pbx.MEDIASTATE_CHANGED");
            i.putExtra("EXTRA_CALL_ID", call_id);
            i.putExtra("EXTRA_AUDIO_MEDIA_STATE", audioMediaState);
            broadcast(i);
        }

        @Override
        public void a(int call_id) {
            final Intent i = new Intent("com.netlive.pbx.INTENT_REMOTE_VIDEO_OFFER");
            i.putExtra("EXTRA_CALL_ID", call_id);
            broadcast(i);
        }

        @Override
        public void a(int account_id, String status) {
            Intent i = new Intent("com.netlive.pbx.MWI");
            i.putExtra("EXTRA_MESSAGE_BODY", status);
            broadcast(i);
        }

        @Override
        public void a(int call_id, String uri, boolean is_video_call_requested) {
            // The offer may come before the call screen listens; keep it for the screen.
            com.jalvatra.calling.SipRTCClient.watchRemoteOffers(appContext);
            final SipUri sipUri = SipUri.parse(uri);
            Intent j = null;
            // Users starting with "88881" get the group-chat call intent, built from the parsed
            // URI; all others get a plain intent for the call activity class.
            if (sipUri.getUser().startsWith("88881")) {
                j = CallGroupChatActivity.createCallIntentFromUri(appContext, sipUri);
            }
            else {
                j = new Intent(appContext, CallActivity.getActivityClass());
            }
            // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called with the
            // application context, not an Activity.
            j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

            j.putExtra("EXTRA_CALL_ID", call_id);

            boolean is_external = sipUri.external;
            final String call_displayname = sipUri.displayName;
            final String call_normalized = sipUri.normalizedNumber;
            final String call_user = sipUri.getUser();

            // long all-digit users are treated as external numbers
            if (call_user.replaceAll("\\+", "").length() > 5 && call_user.replaceAll("\\+", "").matches("[0-9]+"))
                is_external = true;

            j.putExtra("EXTRA_CALL_HOST", sipUri.host);
            j.putExtra("EXTRA_CALL_EXTERNAL", is_external);
            j.putExtra("EXTRA_CALL_DISPLAYNAME", call_displayname);
            j.putExtra("EXTRA_CALL_NORMALIZEDNUMBER", call_normalized);
            j.putExtra("EXTRA_CALL_USER", call_user);
            j.putExtra("EXTRA_CALL_TYPE", 0);
            j.putExtra("EXTRA_CALL_VIDEO", is_video_call_requested);

            // The contact lookup uses the URI's own external flag, not the adjusted is_external
            // computed above.
            ContactsDao contactRepository = (ContactsDao) StringUtil.provider;
            SipFormattedUri formattedUri = new SipFormattedUri(sipUri, sipUri.external);
            Contact contact = contactRepository.getContactForUri(formattedUri);
            if (contact != null) {
                j.putExtra("contact", contact);
            }

            String data = "new incoming call " + uri;
            appContext.startActivity(j);
        }

        @Override
        public void a(String uri, int status, String statusText) {
            final Intent i = new Intent("com.netlive.pbx.SIP_PRESENCE");
            i.putExtra("EXTRA_URI", uri);
            i.putExtra("EXTRA_STATUS", status);
            i.putExtra("EXTRA_STATUS_INFO", statusText);
            broadcast(i);
        }

        @Override
        public void a(String uri) {
            final Intent i = new Intent("com.netlive.pbx.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
            i.putExtra("EXTRA_URI", uri);
            broadcast(i);
        }

        @Override
        public void b(String content_type, String body) {
            final Intent i = new Intent("com.netlive.pbx.SIP_PRESENCE_NOTIFY");
            i.putExtra("EXTRA_CONTENT_TYPE", content_type);
            i.putExtra("EXTRA_CONTENT", body);
            broadcast(i);
        }

        @Override
        public void a(String node, String body) {
            Logger.ErrorLogger.debug("PJSIPManager info from:" + node);
            final Intent i = new Intent("com.netlive.pbx.SIP_INFO_MSG");
            i.putExtra("EXTRA_URI", node);
            i.putExtra("EXTRA_SIP_INFO_BODY", body);
            broadcast(i);
        }

        @Override
        public void a(String dest_uri, String mime, String body, String event_hash) {
            // Check for siplink handler
            for (CommandHandler handler : CommandRegistry.handlers) {
                if (handler.isSiplinkCommand(body)) {
                    handler.handleCommand(appContext, dest_uri, body);
                    return;
                }
            }
            IEventFactory factory = null;
            EventData event = null;
            AttachmentBodyParser handler = null;
            // The loop stops at the first factory whose handler accepts the body; if none does,
            // event stays null and the method returns below.
            for (int i = 0; i < EventFactoryRegistry.getDefaultFactories().size(); ++i) {
                factory = EventFactoryRegistry.getDefaultFactories().get(i);
                handler = factory.getHandler();
                if (handler.acceptsBody(body, false) == false) {
                    continue;
                }

                SipUri destUri = SipUri.parse(dest_uri);

                event = factory.getDefaultEvent();

                // A null default event ends processing without trying the remaining factories.
                if (event == null) {
                    return;
                }

                // Timestamp, direction and new flag are set before parseBody, so the parser sees
                // and may change them.
                event.timestamp = StringBuilders.now();
                event.direction = 1;
                event.newFlag = 1;

                String plainBody = handler.parseBody(event, body, destUri, false);

                if (TextUtils.isEmpty(plainBody) == false) {
                    // look for subfactory event type
                    for (IEventFactory subFactory : EventFactoryRegistry.secondaryFactories) {
                        handler = subFactory.getHandler();
                        if (handler.acceptsBody(plainBody, false) == false) {
                            continue;
                        }
                        EventData subEvent = subFactory.cloneEvent(event);
                        handler.parseBody(subEvent, plainBody, null, false);
                        event = subEvent;
                        break;
                    }
                }

                break;
            }

            // don't save events with no type/subtype
            if (event == null || event.hasSubType() == false) return;

            // notify all resolvers
            for (Object o : ResolverRegistry.factories) {
                ((ReferenceResolver) o).resolve(appContext, event);
            }

            // save/update event in DB
            if (factory == null) return;

            String confId = event.confId;
            if (TextUtils.isEmpty(confId)) {
                // no confirmation id: trigger the sync services instead
                EventSyncManager.start(appContext);
                NetworkEventSyncManager.start(appContext);
                NotificationService.start(appContext);
                EventsSyncService.startEventsSync(appContext);

                return;
            }

            // No stored match: incoming events are saved as new and outgoing ones only logged.
            // With matches, each stored event takes the new data through mergeFrom and is saved;
            // more than one match is also logged as an error.
            List<EventData> events = factory.queryEvents(appContext.getContentResolver(), event);
            if (events == null || events.isEmpty()) {
                if (event.isIncoming()) {
                    event.saveAsNew(appContext);
                } else {
                    Logger.ErrorLogger.debug("PJSIPManager ignore event:" + event);
                }
            } else {
                if (events.size() > 1) {
                    Logger.ErrorLogger.error("PJSIPManager found " + events.size() + " events with the same confId:" + confId +
                                    ". Please report this and fixme me!!");
                }

                for (Object o : events) {
                    EventData e = (EventData) o;
                    e.mergeFrom(event);
                    e.saveAsNew(appContext);
                }
            }
        }

        @Override
        public void a(String toUri, String event_hash, int code) {
            if (code == 408) {
                Logger.ErrorLogger.debug("onPagerStatus 408 restarting transport");
                onNetworkChanged();
            }

            EventData event;
            synchronized (pendingEvents) {
                event = pendingEvents.remove(event_hash);
            }
            if (event != null) {
                IEventFactory factory = EventFactoryRegistry.getFactory(event.getType(), event.subType);
                if (factory != null) {
                    IEventFactory.Status status = (code >= 200 && code < 300) ? IEventFactory.Status.OK : IEventFactory.Status.FAILED;
                    factory.notifyStatus(appContext, event, status, code);
                }
            }
            else {
                Logger.ErrorLogger.error("onPagerStatus not found pending transaction for confId:" + event_hash);
            }
        }
    }

    /**
     * Called by init while it holds the lock, before PJSIPWrapper.init. It applies outbound proxy,
     * STUN, ICE and TURN, then sets a user agent such as "PbxPhone/<version> (Android
     * <release>)<model>" and the security mode.
     */
    public static void configure(SettingsProvider settingsManager) {
        configureOutboundProxy(settingsManager);
        configureStun(settingsManager);
        disableIce(settingsManager);
        configureTurn(settingsManager);
        String userAgent = "PbxPhone/" + AppConfig.getAppVersionName() +
                " (Android " + Build.VERSION.RELEASE + ")" + Build.MODEL;
        Logger.ErrorLogger.debug("PJSIPManager.init: userAgent=" + userAgent);
        PJSIPWrapper.setUserAgent(userAgent);
        //set security mode
        configureSecurity(settingsManager);
    }

    /**
     * The log labels modes 0–3 as none, SRTP optional, SRTP required and ZRTP, and the signalling
     * mode is fixed at 1. Only mode 3 builds an identity-file path under the cache directory;
     * other modes pass an empty path.
     */
    public static void configureSecurity(SettingsProvider settingsManager) {
        final int mediaSecMode = ((SettingsManagerImpl) settingsManager).getDefaultMediaSecurity();
        String idCryptoDir = "";

        Logger.ErrorLogger.debug(String.format("PJSIPManager.security transport stream encription: %s, " +
                        "secureSignalMode: %d",
                mediaSecMode == 0 ? "NONE"
                        : mediaSecMode == 1 ? "SRTP_OPTIONAL"
                        : mediaSecMode == 2 ? "SRTP_REQUIRED"
                        : mediaSecMode == 3 ? "ZRTP" : "Unknown"
                ,
                1
        ));
        if (mediaSecMode == 3) {
            File zrtpEncryptFolder = null;
            File externalFilesDir = null;
            Environment.getExternalStorageDirectory().canWrite();
            // Read info from application cache folder
            File cachedir = appContext.getCacheDir();
            // If the cache directory is not writable, zrtpEncryptFolder stays null and new
            // File(null, name) resolves to the bare file name.
            if (cachedir.canWrite()) {
                externalFilesDir = new File(cachedir.getAbsolutePath() + File.separator
                        + "Vippie");
                // Make sure the directory exists.
                if (!externalFilesDir.exists()) {
                    externalFilesDir.mkdirs();
                    Logger.ErrorLogger.debug("SettingManagerImpl Create directory " + externalFilesDir.getAbsolutePath());
                }
            }
            if (externalFilesDir != null) {
                zrtpEncryptFolder = new File(externalFilesDir.getAbsoluteFile()
                        + File.separator + "zrtp");
                zrtpEncryptFolder.mkdirs();
            }

            File idCryptoFile = new File(zrtpEncryptFolder, "vippie.zid");
            idCryptoDir = idCryptoFile.getAbsolutePath();
        }

        synchronized (lock) {
            PJSIPWrapper.setTransportSecurity(mediaSecMode, 1, idCryptoDir);
        }
    }

    /**
     * TURN is always enabled with the configured server. Realm, user name and password are each
     * read from settings, and a value keeps its built-in default when its lookup throws. The
     * password is masked in the log.
     */
    public static void configureTurn(SettingsProvider settingsManager) {
        SettingsManagerImpl settings = (SettingsManagerImpl) settingsManager;
        settings.isFeatureEnabled();
        boolean enableTurn = true;
        String turn = settings.getTurnServer();
        String realm = "VoipTurn";
        String username = "test";
        String pass = "1234";
        try {
            realm = settings.store.settings.get("settings_key_turn_realm").value;
        } catch (Exception ignore) {
        }
        try {
            username = settings.store.settings.get("settings_key_turn_username").value;
        } catch (Exception ignore) {
        }
        try {
            pass = settings.store.settings.get("settings_key_turn_password").value;
        } catch (Exception ignore) {
        }

        Logger.ErrorLogger.debug(String.format("PJSipManager.setTurnServer enabled=%b,turnServer=%s,realm=%s,username=%s,password=%s",
                enableTurn,
                turn, realm, username, "****"
        ));

        synchronized (lock) {
            PJSIPWrapper.setTurnServer(enableTurn,
                    turn, realm, username, pass);
        }
    }

    public static void configureStun(SettingsProvider settingsManager) {
        SettingsManagerImpl settings = (SettingsManagerImpl) settingsManager;
        String stunServer = settings.getOptionalValue();
        int stunMode = 1;
        try {
            stunMode = settings.store.settings.get("settings_key_stun_mode").getIntValue();
        } catch (Exception ignore) {
        }
        // Mode 1 means the SIP server, mode 2 an empty string, and any other mode null; a missing
        // setting counts as mode 1. The chosen value is then overwritten before use.
        switch (stunMode) {
            case 1:
                stunServer = settings.getSipServer();
                break;
            case 2:
                stunServer = "";
                break;
            default:
                stunServer = null;
                break;
        }

        if (isNullOrEmpty(stunServer)) {
            stunServer = null;
        }
        // STUN is always disabled
        stunServer = null;

        Logger.ErrorLogger.debug("PJSipManager.setStunServer=" + stunServer);

        synchronized (lock) {
            PJSIPWrapper.setStunServer(stunServer);
        }
    }

    /**
     * ICE is always passed to the wrapper as disabled; the settings call's result is not used.
     */
    public static void disableIce(SettingsProvider settingsManager) {
        boolean bIceEnabled = false;
        ((SettingsManagerImpl) settingsManager).isOptionalFeatureEnabled();
        Logger.ErrorLogger.debug("PJSipManager.setIceEnabled=" + bIceEnabled);
        synchronized (lock) {
            PJSIPWrapper.setIceEnabled(bIceEnabled);
        }
    }

    /**
     * The configured proxy is read and then replaced with null, so the wrapper always receives a
     * null outbound proxy here.
     */
    public static void configureOutboundProxy(SettingsProvider settingsManager) {
        String outboundProxy = ((SettingsManagerImpl) settingsManager).getOutboundProxy();
        outboundProxy = null;
        if (!isNullOrEmpty(outboundProxy)) {
            throw new NullPointerException();
        }
        Logger.ErrorLogger.debug("PJSipManager.setOutboundProxy=" + outboundProxy);

        synchronized (lock) {
            PJSIPWrapper.setOutboundProxy(outboundProxy);
        }
    }

    /**
     * transportMode is taken from the TLS-port setting. Presence publish method 2, which is also
     * used when the setting is missing, enables presence subscribe and publish. The
     * push-notification setting is passed as the fourth flag.
     */
    public static void init(Context context) throws RequestException {
        SettingsManagerImpl settingsManager = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
        int tlsPort = settingsManager.getTlsPort();
        Logger.ErrorLogger.verbose("SipService: Transport mode: " + AppUtils.transportName(tlsPort));
        transportMode = tlsPort;
        String srvRecordsDomain = null;

        int allowPresence = 2;
        try {
            allowPresence = settingsManager.store.settings.get("settings_key_sip_presence_publish_method").getIntValue();
        } catch (Exception e) {
            Logger.ErrorLogger.error(e);
            allowPresence = 2;
        }
        boolean allow_presence_sub_pub = allowPresence == 2;

        boolean tcm_enable = settingsManager.isPushNotificationsEnabled();

        Logger.ErrorLogger.debug("PJSIPManager.init: transport=" + AppUtils.transportName(tlsPort)
                + " ,srvRecordsDomain=" + srvRecordsDomain);

        synchronized (lock) {
            // The listener is installed before configure and init so callbacks raised during
            // startup are delivered.
            PJSIPWrapper.setListener(new SipEventListener());

            configure(settingsManager);
            int res = PJSIPWrapper.init(context, tlsPort, srvRecordsDomain, allow_presence_sub_pub,
                    tcm_enable, true);

            // A non-zero result from init or main throws, leaving initialized false, so later
            // calls keep logging and returning early.
            if (res != 0) {
                throw new RequestException("PJSIPWrapper.init: " + res);
            }

            res = PJSIPWrapper.main();
            if (res != 0) {
                throw new RequestException("PJSIPWrapper.main(): " + res);
            }

            initialized = true;
        }
    }

    /**
     * Clearing initialized first makes calls that check it return early from this point on.
     * Pending sends are dropped, so their later pager statuses are logged as not found.
     */
    public static void release() throws RequestException {
        if (initialized == false) {
            Logger.ErrorLogger.verbose("PJSIPManager release ignored - already released");
            return;
        }
        initialized = false;
        synchronized (pendingEvents) {
            if (pendingEvents.isEmpty() == false) {
                Logger.ErrorLogger.warn("PJSIPManager there are " + pendingEvents.size() + " pending transactions. It can cause memory leaks. Track it carefully!");
            }
            pendingEvents.clear();
        }

        int[] accounts = PJSIPWrapper.getAccounts();
        // Each non-negative account is removed outside the lock; any successful removal resets
        // accountId to -1.
        for (int account_id : accounts) {
            if (account_id >= 0) {
                int status = PJSIPWrapper.removeAccount(account_id);
                if (status == 0) {
                    accountId = -1;
                    Logger.ErrorLogger.debug("PJSIPManager: account removed: id=" + account_id);
                } else {
                    Logger.ErrorLogger.debug("PJSIPManager: cannot remove account: id=" + account_id);
                }
            }
        }
        synchronized (lock) {
            int status = PJSIPWrapper.release();
            // The listener is cleared before the status check, so it is detached even when release
            // fails and throws.
            PJSIPWrapper.setListener(null);
            if (status != 0) {
                throw new RequestException("PJSIPWrapper.release(): " + status);
            }
        }
    }
}
