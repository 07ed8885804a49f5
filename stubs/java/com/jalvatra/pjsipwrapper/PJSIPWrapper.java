// Stand-in for com.jalvatra.pjsipwrapper.PJSIPWrapper, the JNI wrapper around the PJSIP native
// stack (not served). It acts as an in-process SIP server and remote party: accounts and calls live
// in memory, and a background thread reports registration, call states, pager status, presence,
// INFO (an SDP offer is answered) and MWI to the listener, as the native callbacks would. The
// static remote* methods let a run or a test play the remote party.
package com.jalvatra.pjsipwrapper;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class PJSIPWrapper {

    /** Native callbacks (names as the wrapper declares them). */
    public interface a_2 {
        /** Call state: 0 idle, 1 calling, 2 incoming, 3 early, 4 connecting, 5 confirmed, 6 disconnected. */
        void a(int callId, int state, int lastStatus, String lastStatusText);

        /** Accounts are ready. */
        void b();

        /** Video mode of a call changed. */
        void b(int callId, int videoRequested);

        /** Registration state of an account. */
        void a(int accountId, int status, String statusText);

        /** Media state of a call: 0 none, 1 active, 2 local hold, 3 remote hold, 4 error. */
        void a(int callId, int audioMediaState);

        /** The remote party offers video. */
        void a(int callId);

        /** Message waiting indication ("Messages-Waiting: yes\r\nVoice-Message: n/m"). */
        void a(int accountId, String body);

        /** Incoming call. */
        void a(int callId, String uri, boolean videoRequested);

        /** Presence of a buddy. */
        void a(String uri, int status, String statusText);

        /** A party asks to subscribe to our presence. */
        void a(String uri);

        /** Presence NOTIFY body. */
        void b(String contentType, String body);

        /** SIP INFO received. */
        void a(String uri, String body);

        /** SIP MESSAGE received. */
        void a(String fromUri, String mime, String body, String hash);

        /** Pager (MESSAGE) transaction status. */
        void a(String toUri, String hash, int code);
    }

    private static final class Account {
        String from;
        String registrar;
        String contact;
        String password;
        boolean registered;
    }

    private static final class Call {
        int accountId;
        String uri;
        boolean incoming;
        boolean video;
        int state;
    }

    /** What went out on the wire: {method, to, body}. */
    public static final List<String[]> outbox = new ArrayList<String[]>();

    private static final Object lock = new Object();
    private static final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    private static final Map<Integer, Call> calls = new HashMap<Integer, Call>();
    /** Remote users whose SDP offer still waits for our answer. */
    private static final Map<String, String> pendingRemoteOffers = new HashMap<String, String>();
    private static final Map<String, int[]> presenceByUser = new HashMap<String, int[]>();
    private static final Map<String, String> presenceTextByUser = new HashMap<String, String>();

    private static volatile a_2 listener;
    private static ExecutorService worker;
    private static int nextAccountId;
    private static int nextCallId;
    private static boolean initialized;
    private static int registrationCode = 200;
    private static String registrationText = "OK";
    private static int pagerCode = 200;

    private PJSIPWrapper() {
    }

    // ---------------------------------------------------------------- stack

    public static int create() {
        synchronized (lock) {
            if (worker == null) {
                worker = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "pjsip-standin");
                    t.setDaemon(true);
                    return t;
                });
            }
        }
        return 0;
    }

    /**
     * Every argument is ignored: context, TLS port, SRV domain, and the presence, push and video
     * flags. The method only starts the worker thread and marks the stack initialized, so no
     * transport is opened.
     */
    public static int init(Context context, int tlsPort, String srvRecordsDomain, boolean presence,
            boolean push, boolean video) {
        create();
        synchronized (lock) {
            initialized = true;
        }
        return 0;
    }

    public static int main() {
        return initialized ? 0 : -1;
    }

    public static int release() {
        synchronized (lock) {
            initialized = false;
            accounts.clear();
            calls.clear();
            pendingRemoteOffers.clear();
        }
        return 0;
    }

    public static void setListener(a_2 l) {
        listener = l;
    }

    public static void setUserAgent(String userAgent) {
    }

    public static void setTransportSecurity(int mediaSecurity, int signalling, String zidFile) {
    }

    public static void setTurnServer(boolean enabled, String server, String realm, String user, String password) {
    }

    public static void setStunServer(String server) {
    }

    public static void setIceEnabled(boolean enabled) {
    }

    public static void setOutboundProxy(String proxy) {
    }

    // ---------------------------------------------------------------- accounts

    public static int createOrModifyAccount(String from, String registrar, String realm, String user,
            String password, String contact, boolean registerOnAdd, boolean allowContactRewrite,
            boolean privateImages, String instanceId, int accountId) {
        // Of the arguments, only from, registrar, contact and password are kept. Realm, user,
        // allowContactRewrite, privateImages and instanceId are dropped. An accountId not in the
        // map makes a new account under the next free id, whatever id was passed.
        int id;
        synchronized (lock) {
            if (!initialized) {
                return -1;
            }
            Account account = accounts.get(accountId);
            if (account == null) {
                account = new Account();
                id = nextAccountId++;
                accounts.put(id, account);
            } else {
                id = accountId;
            }
            account.from = from;
            account.registrar = registrar;
            account.contact = contact;
            account.password = password;
        }
        if (registerOnAdd) {
            reportRegistration(id);
        }
        return id;
    }

    public static int registerAccount(int accountId) {
        synchronized (lock) {
            if (!accounts.containsKey(accountId)) {
                return -1;
            }
        }
        reportRegistration(accountId);
        return 0;
    }

    public static int unregisterAccount2(int accountId) {
        synchronized (lock) {
            // Only the registered flag is cleared; no registration callback is posted to the
            // listener for the unregistration.
            Account account = accounts.get(accountId);
            if (account == null) {
                return -1;
            }
            account.registered = false;
        }
        return 0;
    }

    public static int removeAccount(int accountId) {
        synchronized (lock) {
            return accounts.remove(accountId) != null ? 0 : -1;
        }
    }

    public static int[] getAccounts() {
        synchronized (lock) {
            int[] ids = new int[accounts.size()];
            int i = 0;
            for (Integer id : accounts.keySet()) {
                ids[i++] = id;
            }
            return ids;
        }
    }

    public static int networkChanged(int accountId) {
        // No network is watched here, so a network change just repeats the registration and
        // reports the current registrationCode again.
        return registerAccount(accountId);
    }

    private static void reportRegistration(final int accountId) {
        final int code;
        final String text;
        synchronized (lock) {
            code = registrationCode;
            text = registrationText;
        }
        post(() -> {
            synchronized (lock) {
                Account account = accounts.get(accountId);
                if (account == null) {
                    return;
                }
                account.registered = code == 200;
            }
            a_2 l = listener;
            if (l != null) {
                l.a(accountId, code, text);
                if (code == 200) {
                    l.b();
                }
            }
        });
    }

    private static boolean isRegistered(int accountId) {
        Account account = accounts.get(accountId);
        return account != null && account.registered;
    }

    // ---------------------------------------------------------------- calls

    public static int makeCall(int accountId, String uri, boolean video, boolean internal) {
        // The internal flag is ignored. A call needs an initialized stack and a registered
        // account; otherwise it gives -1 without any callback.
        return startOutgoing(accountId, uri, video, null);
    }

    public static int makeCallToParking(int accountId, String uri, boolean video, String replaces) {
        // The replaces value is not acted on; it only goes into the outbox entry as the INVITE
        // body field.
        return startOutgoing(accountId, uri, video, replaces);
    }

    private static int startOutgoing(int accountId, String uri, boolean video, String replaces) {
        final int id;
        synchronized (lock) {
            if (!initialized || !isRegistered(accountId)) {
                return -1;
            }
            Call call = new Call();
            call.accountId = accountId;
            call.uri = uri;
            call.video = video;
            call.state = 1;
            id = nextCallId++;
            calls.put(id, call);
            outbox.add(new String[] {"INVITE", uri, replaces});
        }
        changeState(id, 3, 180, "Ringing");
        return id;
    }

    public static int answerCall(int callId, int code, boolean video) {
        synchronized (lock) {
            Call call = calls.get(callId);
            if (call == null || !call.incoming || call.state >= 5) {
                return -1;
            }
            if (code >= 200 && code < 300) {
                call.video = call.video && video;
            }
            outbox.add(new String[] {"ANSWER", call.uri, String.valueOf(code)});
        }
        if (code < 200) {
            changeState(callId, 3, code, "Ringing");
        } else if (code < 300) {
            changeState(callId, 5, code, "OK");
            mediaState(callId, 1);
        } else {
            changeState(callId, 6, code, code == 486 ? "Busy Here" : "Declined");
        }
        return 0;
    }

    public static int hangupCall(int callId) {
        int code;
        String text;
        synchronized (lock) {
            Call call = calls.get(callId);
            if (call == null || call.state == 6) {
                return -1;
            }
            if (call.state == 5) {
                code = 200;
                text = "Normal call clearing";
            } else if (call.incoming) {
                code = 603;
                text = "Decline";
            } else {
                code = 487;
                text = "Request Terminated";
            }
            outbox.add(new String[] {call.state == 5 ? "BYE" : "CANCEL", call.uri, null});
        }
        changeState(callId, 6, code, text);
        return 0;
    }

    public static int setCallHold(int callId, boolean hold) {
        synchronized (lock) {
            Call call = calls.get(callId);
            if (call == null || call.state != 5) {
                return -1;
            }
            outbox.add(new String[] {"HOLD", call.uri, String.valueOf(hold)});
        }
        mediaState(callId, hold ? 2 : 1);
        return 0;
    }

    public static int transferCall(int callId, String uri) {
        synchronized (lock) {
            Call call = calls.get(callId);
            if (call == null || call.state == 6) {
                return -1;
            }
            outbox.add(new String[] {"REFER", call.uri, uri});
        }
        changeState(callId, 6, 200, "Call transferred");
        return 0;
    }

    public static int setCallReInvite(int callId) {
        synchronized (lock) {
            Call call = calls.get(callId);
            if (call == null || call.state != 5) {
                return -1;
            }
            call.video = true;
        }
        post(() -> {
            a_2 l = listener;
            if (l != null) {
                l.b(callId, 1);
            }
        });
        return 0;
    }

    private static void changeState(final int callId, final int state, final int code, final String text) {
        post(() -> {
            synchronized (lock) {
                Call call = calls.get(callId);
                if (call == null || call.state == 6) {
                    return;
                }
                call.state = state;
            }
            a_2 l = listener;
            if (l != null) {
                l.a(callId, state, code, text);
            }
        });
    }

    private static void mediaState(final int callId, final int mediaState) {
        post(() -> {
            a_2 l = listener;
            if (l != null) {
                l.a(callId, mediaState);
            }
        });
    }

    // ---------------------------------------------------------------- messages, INFO, presence

    public static int sendInfo(int accountId, String body, String to, String from, String contentType,
            String contentDisposition) {
        final String answer;
        // The from, contentDisposition and accountId values go nowhere but the registration check.
        // The INFO goes into the outbox, and no remote answer comes back for a non-SDP body.
        synchronized (lock) {
            if (!isRegistered(accountId)) {
                return -1;
            }
            outbox.add(new String[] {"INFO", to, body});
            boolean sdp = "application/sdp".equals(contentType) || (body != null && body.startsWith("v=0"));
            if (!sdp) {
                return 0;
            }
            // Our SDP answers a pending remote offer; otherwise it is an offer the remote answers.
            if (pendingRemoteOffers.remove(userOf(to)) != null) {
                return 0;
            }
            answer = answerFor(body);
        }
        post(() -> {
            a_2 l = listener;
            if (l != null) {
                l.a(to, answer);
            }
        });
        return 0;
    }

    public static int sendSMS(int accountId, String body, String to, String from, String mime,
            String extraHeaders, String hash) {
        final int code;
        // The from, mime and extraHeaders arguments are ignored. The pager status callback always
        // carries the code set by setPagerStatus, default 200, not a real server reply.
        synchronized (lock) {
            if (!isRegistered(accountId)) {
                return -1;
            }
            outbox.add(new String[] {"MESSAGE", to, body});
            code = pagerCode;
        }
        post(() -> {
            a_2 l = listener;
            if (l != null) {
                l.a(to, hash, code);
            }
        });
        return 0;
    }

    public static int publishMyPresence(int accountId, int status, String note) {
        // The publish only goes into the outbox, with status and note. No presence callback is
        // posted back, and accountId serves only the registration check.
        synchronized (lock) {
            if (!isRegistered(accountId)) {
                return -1;
            }
            outbox.add(new String[] {"PUBLISH", String.valueOf(status), note});
        }
        return 0;
    }

    public static int subscribeForPresence(String uri, boolean subscribe) {
        final int[] status;
        final String text;
        synchronized (lock) {
            if (!initialized) {
                return -1;
            }
            outbox.add(new String[] {"SUBSCRIBE", uri, String.valueOf(subscribe)});
            status = subscribe ? presenceByUser.get(userOf(uri)) : null;
            text = presenceTextByUser.get(userOf(uri));
        }
        if (status != null) {
            post(() -> {
                a_2 l = listener;
                if (l != null) {
                    l.a(uri, status[0], text);
                }
            });
        }
        return 0;
    }

    // ---------------------------------------------------------------- the remote party

    /** Registrations answer 403 Forbidden while refused, 200 OK otherwise. */
    public static void refuseRegistration(boolean refuse) {
        setRegistrationResult(refuse ? 403 : 200, refuse ? "Forbidden" : "OK");
    }

    /** The code and text the server answers the next registrations with. */
    public static void setRegistrationResult(int code, String text) {
        synchronized (lock) {
            registrationCode = code;
            registrationText = text;
        }
    }

    /** The code the server answers the next MESSAGEs with. */
    public static void setPagerStatus(int code) {
        synchronized (lock) {
            pagerCode = code;
        }
    }

    /**
     * The remote party calls in. With an SDP offer, it follows the call as an INFO body; our answer
     * goes back the same way. Returns the call id, or -1 without a registered account.
     */
    public static int remoteCall(String fromUri, boolean video, String sdpOffer) {
        final int id;
        synchronized (lock) {
            int accountId = -1;
            for (Map.Entry<Integer, Account> e : accounts.entrySet()) {
                if (e.getValue().registered) {
                    accountId = e.getKey();
                    break;
                }
            }
            if (accountId < 0) {
                return -1;
            }
            Call call = new Call();
            call.accountId = accountId;
            call.uri = fromUri;
            call.incoming = true;
            call.video = video;
            call.state = 2;
            id = nextCallId++;
            calls.put(id, call);
            if (sdpOffer != null) {
                pendingRemoteOffers.put(userOf(fromUri), sdpOffer);
            }
        }
        post(() -> {
            a_2 l = listener;
            if (l != null) {
                l.a(id, fromUri, video);
            }
        });
        if (sdpOffer != null) {
            remoteInfo(fromUri, sdpOffer);
        }
        return id;
    }

    /** The remote party answers our call. */
    public static void remoteAnswer(int callId) {
        changeState(callId, 5, 200, "OK");
        mediaState(callId, 1);
    }

    /** The remote party ends the call: BYE once confirmed, otherwise a rejection with code. */
    public static void remoteHangup(int callId, int code, String text) {
        changeState(callId, 6, code, text);
    }

    public static void remoteHangup(int callId) {
        remoteHangup(callId, 200, "Normal call clearing");
    }

    /** The remote party asks to add video to the call. */
    public static void remoteVideoOffer(int callId) {
        post(() -> {
            a_2 l = listener;
            if (l != null) {
                l.a(callId);
            }
        });
    }

    public static void remoteMessage(String fromUri, String mime, String body, String hash) {
        post(() -> {
            a_2 l = listener;
            if (l != null) {
                l.a(fromUri, mime, body, hash);
            }
        });
    }

    public static void remoteInfo(String fromUri, String body) {
        post(() -> {
            a_2 l = listener;
            if (l != null) {
                l.a(fromUri, body);
            }
        });
    }

    public static void remotePresence(String uri, int status, String text) {
        synchronized (lock) {
            presenceByUser.put(userOf(uri), new int[] {status});
            presenceTextByUser.put(userOf(uri), text);
        }
        post(() -> {
            a_2 l = listener;
            if (l != null) {
                l.a(uri, status, text);
            }
        });
    }

    public static void remotePresenceNotify(String contentType, String body) {
        post(() -> {
            a_2 l = listener;
            if (l != null) {
                l.b(contentType, body);
            }
        });
    }

    public static void remoteSubscriptionRequest(String uri) {
        post(() -> {
            a_2 l = listener;
            if (l != null) {
                l.a(uri);
            }
        });
    }

    /** The server reports waiting voice messages for the first account. */
    public static void remoteMwi(String body) {
        final int accountId;
        synchronized (lock) {
            if (accounts.isEmpty()) {
                return;
            }
            accountId = accounts.keySet().iterator().next();
        }
        post(() -> {
            a_2 l = listener;
            if (l != null) {
                l.a(accountId, body);
            }
        });
    }

    /** State of a call as the stand-in sees it, or -1 for an unknown id. */
    public static int callState(int callId) {
        synchronized (lock) {
            Call call = calls.get(callId);
            return call == null ? -1 : call.state;
        }
    }

    public static String callUri(int callId) {
        synchronized (lock) {
            Call call = calls.get(callId);
            return call == null ? null : call.uri;
        }
    }

    /** Waits until every callback posted so far has been delivered. */
    public static void drain() {
        ExecutorService w;
        synchronized (lock) {
            w = worker;
        }
        if (w == null) {
            return;
        }
        try {
            w.submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Back to a fresh stack: no accounts, calls, listener or remote settings. */
    public static void reset() {
        drain();
        synchronized (lock) {
            release();
            listener = null;
            outbox.clear();
            presenceByUser.clear();
            presenceTextByUser.clear();
            nextAccountId = 0;
            nextCallId = 0;
            registrationCode = 200;
            registrationText = "OK";
            pagerCode = 200;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static void post(Runnable r) {
        create();
        synchronized (lock) {
            worker.execute(r);
        }
    }

    /** "Name" &lt;sip:user@host;p&gt; gives user. */
    private static String userOf(String uri) {
        String s = uri == null ? "" : uri;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            int gt = s.indexOf('>', lt);
            s = s.substring(lt + 1, gt > lt ? gt : s.length());
        }
        if (s.startsWith("sips:")) {
            s = s.substring(5);
        } else if (s.startsWith("sip:")) {
            s = s.substring(4);
        }
        int end = s.length();
        for (char c : new char[] {'@', ';', ':'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return s.substring(0, end);
    }

    /**
     * The remote side's answer to an SDP offer: the same media and formats from the remote's
     * address, with the direction mirrored and the DTLS role taken as active.
     */
    static String answerFor(String offer) {
        StringBuilder sb = new StringBuilder();
        int mediaPort = 40000;
        for (String line : offer.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("o=")) {
                line = "o=- " + (System.currentTimeMillis() / 1000) + " 1 IN IP4 127.0.0.1";
            } else if (line.startsWith("c=")) {
                line = "c=IN IP4 127.0.0.1";
            } else if (line.startsWith("m=")) {
                String[] parts = line.split(" ");
                if (parts.length > 1 && !"0".equals(parts[1])) {
                    parts[1] = String.valueOf(mediaPort);
                    mediaPort += 2;
                }
                line = String.join(" ", parts);
            } else if (line.equals("a=sendonly")) {
                line = "a=recvonly";
            } else if (line.equals("a=recvonly")) {
                line = "a=sendonly";
            } else if (line.equals("a=setup:actpass")) {
                line = "a=setup:active";
            } else if (line.startsWith("a=candidate:")) {
                continue;
            }
            sb.append(line).append("\r\n");
        }
        return sb.toString();
    }
}
