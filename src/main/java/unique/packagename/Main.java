/*
 * Entry activity that shows a full-screen loading layout, then routes the user to account setup, a
 * deep link or the main tabs. onCreate either posts LaunchRunnable for an account check or starts
 * an AuthTokenThread, and a tap cancels the posted check and runs it directly. When contacts have
 * never finished syncing, startContactsSync shows a loading message, runs the contacts sync
 * adapter on a background thread and waits for a CONTACTS_SYNC broadcast. An "ok" in that
 * broadcast leads through setupAndLaunch back to checkAccountAndLaunch. launchTabs does the
 * start-up bookkeeping and opens TabsFragmentActivity, and each branch of checkAccountAndLaunch
 * finishes this activity.
 */
package unique.packagename;

import app.util.AppUtils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.ui.AuthTokenThread;
import app.core.contacts.auth.AccountHelper;
import contacts.sync.ContactsSyncAdapter;
import app.events.sync.EventSyncManager;
import app.events.sync.NetworkEventSyncManager;
import app.events.sync2.EventsSyncService;
import app.ui.layout.main.MainLayout;
import app.notification.NotificationService;
import app.preferences.SettingsStore;

import common.util.log.Logger;

import com.netlive.pbx.R;

import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.StorageUtils;

public class Main extends Activity {

    /**
     * Created in the constructor, so it is bound to the thread that builds the activity, the main
     * thread, and posted tasks run there.
     */
    public Handler handler;
    public Runnable launchTask;
    public View loadingTextView;
    public View loadingView;
    /**
     * Non-null once a contacts sync has been started and never reset here, so from then on a tap
     * no longer launches and only the sync broadcast moves on. onDestroy uses it to unregister.
     */
    public BroadcastReceiver contactsSyncReceiver;


    public Main() {
        super();
        handler = new Handler();
        // A single instance is kept so onTouchEvent can remove exactly the task that onCreate
        // posted.
        launchTask = new LaunchRunnable();
    }

    /**
     * True when the settings provider holds a non-empty password; the provider must be a
     * SettingsManagerImpl, or the cast throws ClassCastException.
     */
    public final boolean hasStoredSettings() {
        SettingsManagerImpl manager = (SettingsManagerImpl) VippieApplication
                .getSettingsProvider();
        String password = manager.getPassword();

        return false == TextUtils.isEmpty(password);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The immersive sticky flag exists from KitKat on, hence the version check; older devices
        // keep the normal system bars.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // enter full screen
            getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        inflateLayout();

        loadingTextView = findViewById(R.id.text_loading);
        loadingView = findViewById(R.id.loading);

        // Read before services start. A missing account goes to the launch check; otherwise an
        // AuthTokenThread is started with that account.
        Account acc = AccountHelper.getAccount(this);

        VippieApplication.initImageLoader(this);
        VippieApplication.initAppServices(this);

    	// Posting rather than calling directly lets onCreate finish first and gives a tap the
    	// chance to cancel the check.
    	if (null == acc) {
    	    handler.post(launchTask);
    	} else {
    	    new AuthTokenThread(this, acc).start();
    	}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != contactsSyncReceiver) {
            unregisterReceiver(contactsSyncReceiver);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only the press triggers, not moves or release. The posted check is removed first so the
        // launch runs once, and the launch is skipped while a contacts sync receiver is waiting.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(launchTask);
            if (null == contactsSyncReceiver) {
                checkAccountAndLaunch();
            }
        }

        return super.onTouchEvent(event);
    }

    public void inflateLayout() {
        setContentView(MainLayout.getLayoutId());
    }

    /**
     * Runs on the UI thread because startContactsSync touches views. If a sync was started, launch
     * waits for its broadcast; otherwise the events setup and launch run at once.
     */
    public final void scheduleContactsCheck() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                boolean schedule = startContactsSync();
                if (true == schedule) {
                    return;
                }

                runInitSync(Main.this);
            }
        });

    }

    /**
     * Returns true only when the account has no CONTACTS_FINISHED_SYNC user data, that is, when
     * contacts never finished syncing. The receiver and sync thread are created at most once per
     * activity, guarded by contactsSyncReceiver. A second call still shows the loading views and
     * returns true, but starts nothing new.
     */
    public final boolean startContactsSync() {

        Account acc = AccountHelper.getAccount(this);
        AccountManager mAccMgr = AccountManager.get(this);

        boolean scheduleSync = false;
        String userData = mAccMgr.getUserData(acc,
                "com.netlive.pbx.CONTACTS_FINISHED_SYNC");
        final boolean wasFinished = (false == TextUtils.isEmpty(userData));

        if (false == wasFinished) {
            scheduleSync = true;
            // Either view may be absent from the layout, so each is null-checked before use.
            if (null != loadingTextView) {
                if (View.VISIBLE != loadingTextView.getVisibility()) {
                    loadingTextView.setVisibility(View.VISIBLE);
                }
                ((TextView) loadingTextView).setText(R.string.msg_loading_contact);
            }

            if (null != loadingView) {
                if (View.VISIBLE != loadingView.getVisibility()) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        }

        if (true == scheduleSync && null == contactsSyncReceiver) {
            contactsSyncReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String data = intent
                            .getStringExtra("com.netlive.pbx.CONTACTS_SYNC");
                    // Any other value of the extra is ignored, and no launch happens for that
                    // broadcast.
                    if ("ok".equals(data)) {
                        Log.e("Main", "mContactsSyncBroadcastReceiver catch intent2");
                        runInitSync(Main.this);
                    }
                }
            };

            // Not exported: the sync adapter of this app sends it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(contactsSyncReceiver, new IntentFilter(
                        "com.netlive.pbx.CONTACTS_SYNC"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(contactsSyncReceiver, new IntentFilter(
                        "com.netlive.pbx.CONTACTS_SYNC"));
            }

            final Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            // The sync adapter's onPerformSync is called directly, off the UI thread, with the
            // application context; a fresh SyncResult is passed and not read afterwards.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Context c = Main.this.getApplicationContext();
                    Account acc = AccountHelper.getAccount(c);
                    final boolean initialize = true;
                    new ContactsSyncAdapter(c, initialize).onPerformSync(acc,
                            null, null, null, new SyncResult());
                }
            });

            thread.start();
        }
        return scheduleSync;
    }

    /**
     * Reached from the posted task, a tap, the sync broadcast path and the account removal
     * callback. synchronized serialises these calls, and isFinishing stops a later call from
     * acting after finish. With no account it opens the system add-account flow for the app's
     * account type and closes. With an account, a handled deep link closes this activity;
     * otherwise the tabs open.
     */
    public final synchronized void checkAccountAndLaunch() {
        if (isFinishing()) {
            return;
        }

        Account acc = AccountHelper.getAccount(this);
        if (null == acc) {
            String accType = getText(R.string.account_type).toString();
            AccountManager.get(this).addAccount(accType, null, null, null,
                    this, null, null);
            finish();
        } else {
            if (MyFirebaseMessagingService.PushUtils.handleDeepLink(this, this.getIntent())) {
                finish();
            } else {
                launchTabs();
            }
        }
    }

    public class LaunchRunnable implements Runnable {

        @Override
        public void run() {
            checkAccountAndLaunch();
        }
    }

    /**
     * Marks the account for custom events sync and starts that sync before the shared launch
     * check; always returns true.
     */
    public final boolean setupAndLaunch() {
        final Account acc = AccountHelper.getAccount(this);
        AccountManager mAccMgr = AccountManager.get(this);
        mAccMgr.setUserData(acc, "com.netlive.pbx.EVENTS_SYNC_CUSTOM", "true");

        EventsSyncService.startEventsSync(this);
        // Same check as the touch path, so a deep link is also handled on the account path.
        checkAccountAndLaunch();
        return true;
    }


    /**
     * Starts the background sync and notification services, then does first-run or repeat-launch
     * bookkeeping keyed on the account's firstRun user data.
     */
    public final void launchTabs() {
        EventSyncManager.start(this);
        NetworkEventSyncManager.start(this);
        NotificationService.start(this);

        VippieApplication.setAppRunning(true);

        final Account acc = AccountHelper.getAccount(this);
        AccountManager mAccMgr = AccountManager.get(this);

        final String userData = mAccMgr.getUserData(acc,
                "firstRun");
        final boolean isFirstRun = TextUtils.isEmpty(userData);

        // First run: logs the SIP instance and device ids, sets up storage paths, stores firstRun
        // as "false" so later launches take the other branch, and resets the feedback prompt
        // setting.
        if (isFirstRun) {
            Logger.ErrorLogger.debug("FirstRun initialize");

            String sipInst = AppUtils.getSipInstanceId();
            Logger.ErrorLogger.debug("New device Id sip instance like: " + sipInst);

            final String instanceId = AppUtils.getDeviceId(this);
            Logger.ErrorLogger.debug("New device Id for reg: " + instanceId);

            StorageUtils.initPaths(this);
            mAccMgr.setUserData(acc, "firstRun", "false");

            SettingsStore settingsStore =
                SettingsManagerImpl.getInstance().store;

            SettingsStore.Setting request =
                settingsStore.settings.get("feedback_request_shown");

            request.reset();
        } else {
        	/* update launch value */
            SettingsStore settingsStore =
        	SettingsManagerImpl.getInstance().store;
        	
            // Repeat launch: the counter is incremented and written to file; for example, a stored
            // 4 becomes 5 and is logged as 5.
            SettingsStore.Setting request = settingsStore.settings.get("launch_counter");
            int count = request.getIntValue();
            request.setIntValue(count + 1);

        	settingsStore.saveToFile();

        	String msg = "App launch counter value: ";
 			msg = msg + (count + 1);
        	Logger.ErrorLogger.debug(msg);
        }

        TextUtils.isEmpty(userData);

        Intent intent = new Intent(this, TabsFragmentActivity.class);
        // Extras from a share or push intent are carried into the tabs activity. A share intent
        // also gets NEW_TASK, and CLEAR_TOP reuses an existing tabs screen by clearing the
        // activities above it.
        MyFirebaseMessagingService.PushUtils.copyShareData(this.getIntent(), intent);

        if (MyFirebaseMessagingService.PushUtils.isShareIntent(getIntent())) {
            Logger.ErrorLogger.debug("Received share action in Main Activity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
        VippieApplication.foreground = true;
        // This activity ends after handing over, so back does not return to the loading screen.
        finish();
    }

    /**
     * Stops any contacts sync for the account before removal. The callback runs whatever the
     * removal result, reinitialises services and repeats the launch check against the accounts
     * present then.
     */
    public final void removeAccountAndReset(Account acc) {
        ContentResolver.cancelSync(acc, ContactsContract.AUTHORITY);
        AccountManager acMgr = AccountManager.get(this);
        acMgr.removeAccount(acc, new AccountManagerCallback<Boolean>() {

            @Override
            public void run(AccountManagerFuture<Boolean> future) {
            	VippieApplication.initServices(Main.this);
                checkAccountAndLaunch();
            }
        }, null);
    }


    /**
     * Static forwarders that take the activity as an argument; runInitSync is how the sync
     * receiver and scheduleContactsCheck reach setupAndLaunch.
     */
    public static void triggerAccountCheck(Main that) {
        that.checkAccountAndLaunch();
    }

    public static boolean checkStoredSettings(Main that) {
        return that.hasStoredSettings();
    }

    /**
     * Does more than query: it calls startContactsSync, which can register the receiver and start
     * the sync thread.
     */
    public static boolean isContactsSyncPending(Main that) {
        return that.startContactsSync();
    }

    public static boolean runInitSync(Main that) {
        return that.setupAndLaunch();
    }

}
