/*
 * Holds all SIP state in static fields and drives it through one handler thread: scheduleInit,
 * scheduleDeinit and scheduleFinish post INIT, DEINIT and FINISH messages. SipHandler turns these
 * into an init worker thread, a deinit followed by a finish request, or a full shutdown. The
 * schedulers coordinate through the message queue: INIT removes a pending FINISH and waits behind
 * a pending DEINIT via waitingInit, while FINISH is dropped when an INIT is pending. init() starts
 * the thread once, a broadcast to DeinitReceiver schedules a delayed DEINIT, and the call,
 * presence and messaging methods are thin wrappers over PJSIPManager.
 */
package app.sipservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jalvatra.sip.SipUri;

import org.webrtc.R;

import app.push.error.PJSIPManager;
import app.push.error.RequestException;
import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.settings.SettingsManagerImpl;

/**
 * Manages the lifecycle of the PJSIP stack: it is initialized on a dedicated
 * "SipServiceThread" handler thread, WiFi locks are held while it runs, and call,
 * presence and messaging operations are delegated to {@link PJSIPManager}.
 */
public class SipService {

    /**
     * Set by init(); lock creation, receiver registration and SipInitTask all dereference it, so
     * they need init() to have run first.
     */
    public static Context appContext;
    /**
     * Created lazily by init() and quit and nulled by finishThread(); a later init() then creates
     * a new thread.
     */
    public static HandlerThread sipThread = null;
    /**
     * Set to true at the start of init() and cleared only by finishThread(); it blocks a second
     * init, unlike isInited(), which reports PJSIPManager's state.
     */
    public static boolean inited = false;
    /**
     * Set when an INIT is requested while a DEINIT is queued; deinit() consumes it to schedule
     * that INIT, and scheduleDeinit() clears it.
     */
    public static boolean waitingInit;
    /**
     * Each lock field is null when creation or acquisition failed, so acquireWifiLocks tries that
     * lock again on its next call.
     */
    public static WifiManager.WifiLock wifiLock;
    public static WifiManager.WifiLock wifiHighPerfLock;
    /**
     * Replaced on each first-time init(); scheduleInit, scheduleDeinit and scheduleFinish
     * dereference it, so they must not run before init().
     */
    public static SipHandler sipHandler;

    public static BroadcastReceiver deinitReceiver;
    public static final String deinitAction = SipService.class.getName() + ".SERVICE_DEINIT";

    static {
        String showNotifyAction = SipService.class.getName() + ".SHOW_NOTIFICATION";
    }

    /**
     * Sets inited before doing any work, so repeated calls return at once even while SIP setup is
     * still running. The crash logger is installed only if the current default handler is not
     * already one, so handlers do not stack. SipInitTask runs on a new plain thread, not on
     * sipThread.
     */
    public static void init(Context context) {
        if (!SipService.inited) {
            SipService.inited = true;
            SipService.appContext = context.getApplicationContext();
            String appLabel = SipService.appContext.getString(R.string.app_name);
            Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (!(previousHandler instanceof SipCrashLogger)) {
                Thread.setDefaultUncaughtExceptionHandler(new SipCrashLogger(previousHandler));
            }
            if (sipThread == null) {
                sipThread = new HandlerThread("SipServiceThread", android.os.Process.THREAD_PRIORITY_DEFAULT);
                sipThread.start();
            }
            // A new handler is built on every first-time init, even when sipThread was kept from
            // before; getLooper() blocks until the started thread has prepared its looper.
            sipHandler = new SipHandler(sipThread.getLooper());
            Thread t = new Thread(new SipInitTask());
            t.start();
        }
    }

    /**
     * Each lock is created and acquired only while its field is null; if that throws, the field is
     * reset to null so a later call retries.
     */
    public static synchronized void acquireWifiLocks() {
        WifiManager manager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiLock == null) {
            try {
                Logger.ErrorLogger.info("SipService acquiring WIFI_MODE_FULL wifi lock...");
                wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, VippieApplication.class.getSimpleName());
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                    Logger.ErrorLogger.info("SipService WIFI_MODE_FULL wifi lock acquired");
                }
            } catch (Exception e) {
                Logger.ErrorLogger.error("SipService Error acquiring WIFI_MODE_FULL wifi lock: " + e);
                wifiLock = null;
            }
        }

        // The high-performance lock is handled independently, so a failure on the first lock does
        // not prevent this one.
        if (wifiHighPerfLock == null) {
            try {
                Logger.ErrorLogger.info("SipService acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
                wifiHighPerfLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, VippieApplication.class.getSimpleName());
                if (!wifiHighPerfLock.isHeld()) {
                    wifiHighPerfLock.acquire();
                    Logger.ErrorLogger.info("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
                }
            } catch (Exception e) {
                Logger.ErrorLogger.error("SipService Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
                wifiHighPerfLock = null;
            }
        }
    }

    /**
     * Releases the WiFi locks and, when initialized, unregisters the deinit receiver
     * and releases the {@link PJSIPManager}. An INIT that was waiting for this
     * deinit is scheduled afterwards.
     */
    public static void deinit() {
        // Everything is inside one try, so deinit never throws; an exception here also skips the
        // waitingInit handling below.
        try {
            // WiFi locks are released first, even when the stack was never initialized.
            releaseWifiLocks();

            Logger.ErrorLogger.info("SipService deiniting...");
            // Checks PJSIPManager.initialized rather than inited, which becomes true as soon as
            // init starts.
            if (isInited()) {
                // unregister receiver before releasing the sip manager
                if (deinitReceiver != null) {
                    try {
                        appContext.unregisterReceiver(deinitReceiver);
                    } catch (Exception ex) {
                        Logger.ErrorLogger.error("SipService error while unregistering receiver");
                    }
                    deinitReceiver = null;
                }

                Logger.ErrorLogger.verbose("SipService: Releasing...");
                try {
                    // A RequestException from release is logged and the rest of deinit still runs.
                    PJSIPManager.release();
                } catch (RequestException e) {
                    Logger.ErrorLogger.error(e);
                }
                ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).isPushNotificationsEnabled().booleanValue();
                Logger.ErrorLogger.verbose("SipService: Releasing - finished");
                Logger.ErrorLogger.info("SipService deinited");
            } else {
                Logger.ErrorLogger.warn("SipService deinit skipped - service not inited");
            }

            // The flag is cleared before scheduling so the INIT fires once. When reached through
            // MSG_DEINIT, this INIT sits in the queue with its 100 ms delay while the handler then
            // calls scheduleFinish, so that FINISH is not sent and the stack comes back up.
            if (waitingInit) {
                Logger.ErrorLogger.info("SipService scheduling waiting INIT");
                waitingInit = false;
                scheduleInit();
            }
        } catch (Exception e) {
            Logger.ErrorLogger.error("SipService: Error while deiniting:" + e);
        }
    }

    /**
     * Can be false while inited is true, for example during the first run of SipInitTask after
     * init().
     */
    public static synchronized boolean isInited() {
        return PJSIPManager.initialized;
    }

    /**
     * Only forwards to PJSIPManager.onNetworkChanged(); nothing in this method itself releases the
     * manager.
     */
    public static void releaseSipManager() {
        PJSIPManager.onNetworkChanged();
    }

    /**
     * A field is set to null only after a held lock is released; if the lock was not held or
     * release threw, the field keeps its object and acquireWifiLocks skips that lock.
     */
    public static synchronized void releaseWifiLocks() {
        if (wifiLock != null) {
            try {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                    wifiLock = null;
                    Logger.ErrorLogger.info("SipService WIFI_MODE_FULL wifi lock released");
                }
            } catch (Exception e) {
                Logger.ErrorLogger.error("SipService Error releasing WIFI_MODE_FULL wifi lock: " + e);
            }
        }

        if (wifiHighPerfLock != null) {
            try {
                if (wifiHighPerfLock.isHeld()) {
                    wifiHighPerfLock.release();
                    wifiHighPerfLock = null;
                    Logger.ErrorLogger.info("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock released");
                }
            } catch (Exception e) {
                Logger.ErrorLogger.error("SipService Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
            }
        }
    }

    /**
     * Posts a FINISH message to the <b>Sip Service Thread</b> Handler unless an INIT is pending.
     */
    public static synchronized void scheduleFinish() {
        Logger.ErrorLogger.info("SipService scheduling FINISH");
        // With an INIT queued the FINISH is dropped, not deferred; otherwise it would deinit and
        // quit the thread right after the queued INIT restarts the stack.
        if (!sipHandler.hasMessages(MSG_INIT)) {
            sipHandler.sendEmptyMessage(MSG_FINISH);
            Logger.ErrorLogger.info("SipService scheduled finish");
        } else {
            Logger.ErrorLogger.info("SipService FINISH not scheduled because of pending INIT");
        }
    }

    /**
     * Schedules an INIT command to the <b>Sip Service Thread</b> Handler, removing pending
     * FINISH messages, or postpones it through waitingInit while a DEINIT is pending.
     */
    public static synchronized void scheduleInit() {
        // Pending FINISH messages are removed so they cannot shut down the stack this INIT brings
        // up.
        if (sipHandler.hasMessages(MSG_FINISH)) {
            Logger.ErrorLogger.info("SipService removed FINISH requests");
            sipHandler.removeMessages(MSG_FINISH);
        }

        // if we're scheduling Init when DEINIT is scheduled to be executed (in queue) we should wait with INIT until DEINIT is finished

        if (sipHandler.hasMessages(MSG_DEINIT)) {
            // The INIT is not queued now; deinit() schedules it after the queued DEINIT runs,
            // unless scheduleDeinit clears the flag first.
            waitingInit = true;
            Logger.ErrorLogger.info("SipService INIT will be scheduled after pending DEINIT will be finished");
        } else {
            Logger.ErrorLogger.info("SipService MSG_INIT");
            // While this delayed INIT waits its 100 ms, scheduleFinish sees it pending and sends
            // no FINISH.
            sipHandler.sendEmptyMessageDelayed(MSG_INIT, 100);
        }
    }

    /**
     * Message codes carried in msg.what; only the schedulers and SipHandler use them.
     */
    private static final int MSG_INIT = 1;

    private static final int MSG_DEINIT = 2;

    private static final int MSG_FINISH = 3;

    /**
     * Handles INIT, DEINIT and FINISH requests on the <b>Sip Service Thread</b>.
     */
    public static final class SipHandler extends Handler {

        public SipHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_INIT:
                    // INIT runs SipInitTask on a new worker thread, so this handler thread is free
                    // for the next message.
                    SipService.startInitThread();
                    break;
                case MSG_DEINIT:
                    // Deinit runs on this handler thread, then a FINISH is requested, which
                    // scheduleFinish drops if the deinit has just scheduled a waiting INIT.
                    SipService.deinit();
                    SipService.scheduleFinish();
                    break;
                case MSG_FINISH:
                    Logger.ErrorLogger.info("SipService stopping...");
                    Context context = SipService.appContext;
                    // finishThread calls deinit again, then quits this handler thread from inside
                    // its own message; messages still queued on it are discarded.
                    finishThread();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Create a new Thread and run {@link SipInitTask} implementation.
     */
    public static void startInitThread() {
        Thread t = new Thread(new SipInitTask());
        t.start();
    }

    /**
     * Called for FINISH and by ServiceExecutor.disconnect(). Clearing inited last lets the next
     * init() build a fresh thread and handler.
     */
    public static void finishThread() {
        deinit();
        if (sipThread != null) {
            sipThread.quit();
            sipThread = null;
        }
        inited = false;
    }

    public static void stopSipManager() {
        PJSIPManager.unregister();
    }

    public static int getSipStatus() {
        // -1 until the stack is up with an account; the account id afterwards.
        return PJSIPManager.initialized ? PJSIPManager.accountId : -1;
    }

    public static int getCallStatus(int id) {
        return PJSIPManager.getCallStatus(id);
    }

    // Creates an Intent that schedules a deinit when broadcast
    public static Intent createDeinitIntent(int delayMillis) {
        Intent result = new Intent(deinitAction);
        // DeinitReceiver reads this extra with a default of 0, so an intent without it schedules a
        // DEINIT with no delay.
        result.putExtra("delay", delayMillis);
        return result;
    }

    /**
     * Only one DEINIT can be queued: a second request is logged and its delay ignored. For
     * example, scheduleDeinit(5000) followed by scheduleDeinit(0) still deinits after about 5 s.
     */
    public static synchronized void scheduleDeinit(int delayMillis) {
        Logger.ErrorLogger.info("SipService scheduling DEINIT - delay:" + delayMillis);

        // a pending init waiting for this deinit is cancelled
        waitingInit = false;

        if (!sipHandler.hasMessages(MSG_DEINIT)) {
            sipHandler.sendEmptyMessageDelayed(MSG_DEINIT, delayMillis);
            Logger.ErrorLogger.info("SipService scheduled DEINIT");
        } else {
            Logger.ErrorLogger.error("SipService DEINIT already scheduled");
        }
    }

    /**
     * Registered only while the field is null; on failure the field is reset so a later
     * SipInitTask retries. deinit() unregisters it only when isInited() is true.
     */
    public static void registerDeinitReceiver() {
        if (deinitReceiver == null) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(deinitAction);
                deinitReceiver = new DeinitReceiver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From Android 13 an export flag is required; RECEIVER_NOT_EXPORTED keeps
                    // other apps from delivering this action.
                    appContext.registerReceiver(deinitReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    appContext.registerReceiver(deinitReceiver, filter);
                }
            } catch (Exception ex) {
                Logger.ErrorLogger.error("SipService error while registering receiver");
                deinitReceiver = null;
            }
        }
    }

    public static int subscribeForPresence(SipUri contactUri, boolean subscribe) {
        return PJSIPManager.subscribeForPresence(contactUri, subscribe);
    }

    /**
     * Turns the deinit broadcast into scheduleDeinit with the intent's delay; intents with any
     * other action are ignored.
     */
    public static class DeinitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (deinitAction.equals(action)) {
                int delayMillis = intent.getIntExtra("delay", 0);
                SipService.scheduleDeinit(delayMillis);
            }
        }
    }

    /**
     * Logs every stack frame of an uncaught exception, then passes it to the handler it replaced,
     * so that handler still runs.
     */
    public static class SipCrashLogger implements Thread.UncaughtExceptionHandler {

        public Thread.UncaughtExceptionHandler previousHandler;

        public SipCrashLogger(Thread.UncaughtExceptionHandler previous) {
            previousHandler = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            if (ex != null) {
                StackTraceElement[] stackTrace = ex.getStackTrace();
                if (stackTrace != null) {
                    for (StackTraceElement element : stackTrace) {
                        String line = String.format("%s:%s (%s:%d)", element.getClassName(), element.getMethodName(), element.getFileName(), element.getLineNumber());
                        Logger.ErrorLogger.error(line);
                    }
                }
            }

            // Without a previous handler the exception is only logged.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * Returns -1 when PJSIPManager throws RequestException; otherwise makeCall's own result.
     */
    public static int makeCall(SipUri sipUri, boolean hasVideo, boolean recordingCall) {
        int result = -1;

        try {
            result = PJSIPManager.makeCall(sipUri, hasVideo, recordingCall);
        } catch (RequestException e) {
            Logger.ErrorLogger.error(e);
        }

        return result;
    }

    /**
     * The result stays -11 when the stack is not initialized, the id is negative, or answering
     * throws; otherwise it is answerCall's return value.
     */
    public static int acceptCall(int id, boolean includeVideo) {
        int result = -11;

        try {
            if (!PJSIPManager.initialized) {
                Logger.ErrorLogger.warn("PJSIPManager not inited - ignoring accept call");
            } else if (id >= 0) {
                // 200 OK
                result = PJSIPManager.answerCall(id, 200, includeVideo);
            } else {
                Logger.ErrorLogger.warn("PJSIPManager answering call with id < 0 ignored");
            }
        } catch (RequestException e) {
            Logger.ErrorLogger.error(e);
        }

        return result;
    }

    /**
     * Uses the same guards as acceptCall but returns nothing; the call is answered with code 486
     * and no video.
     */
    public static void rejectCall(int id) {
        try {
            if (!PJSIPManager.initialized) {
                Logger.ErrorLogger.warn("PJSIPManager not inited - ignoring reject call");
            } else if (id >= 0) {
                // 486 Busy Here
                PJSIPManager.answerCall(id, 486, false);
            } else {
                Logger.ErrorLogger.warn("PJSIPManager rejecting call with id < 0 ignored");
            }
        } catch (RequestException e) {
            Logger.ErrorLogger.error(e);
        }
    }

    public static void hangUp(int callId) {
        try {
            PJSIPManager.hangup(callId);
        } catch (RequestException e) {
            Logger.ErrorLogger.error(e);
        }
    }

    /**
     * Returns PJSIPManager.sendMessage's result directly, with no initialization check.
     */
    public static int sendEvent(EventData data) {

        return PJSIPManager.sendMessage(data);
    }

    public static void transferCall(int id, SipUri to) {
        try {
            PJSIPManager.transferCall(id, to);
        } catch (RequestException e) {
            Logger.ErrorLogger.error(e);
        }
    }

    /**
     * Forwards to setCallHold, passing active as the hold flag.
     */
    public static void setCallMuted(int id, boolean active) {
        try {
            PJSIPManager.setCallHold(id, active);
        } catch (RequestException e) {
            Logger.ErrorLogger.error(e);
        }
    }

    /**
     * Returns true only when sendInfo completes without a RequestException; that exception is the
     * only failure mapped to false.
     */
    public static boolean sendInstantMessage(String sipTo, SipUri sipFrom, String mimeType, String message) {
        boolean result = false;

        try {
            PJSIPManager.sendInfo(sipTo, sipFrom, mimeType, message);
            result = true;
        } catch (RequestException e) {
            Logger.ErrorLogger.error(e);
        }

        return result;
    }

    /**
     * Overload chosen by the String third argument; it calls makeCallToParking and returns -1 on
     * RequestException.
     */
    public static int makeCall(SipUri uri, boolean withVideo, String pin) {
        int result = -1;

        try {
            result = PJSIPManager.makeCallToParking(uri, withVideo, pin);
        } catch (RequestException e) {
            Logger.ErrorLogger.error(e);
        }

        return result;
    }
}
