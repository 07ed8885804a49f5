/*
 * Process-wide state and control for a SIP calling app, kept in static fields so services,
 * receivers and screens can reach it without an instance. onCreate loads native libraries, sets up
 * crash reporting, the image loader, analytics and the database, and creates a MessageDispatcher.
 * The MessageDispatcher queues OPEN, REGISTER and UNREGISTER work on one background looper, so
 * calls into the SIP manager run off the caller's thread. Screens report foreground changes
 * through setForeground, and ForegroundHandler applies them after a 3-second delay; going to the
 * foreground queues an open, and SipEventListener.onStarted then queues registration.
 * ConnectionReceiver unregisters when the network is lost and re-registers after a delay, and
 * onRegistrationResult either stops retries or schedules the next attempt.
 */
package unique.packagename;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import app.ui.ContactImageDownloader;
import app.ui.VippieDatabase;
import app.contacts.ContactsPresenter;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.balance.Registry;
import app.balance.ServiceRegistry;
import app.profile.ProfileRepository;
import app.database.EventsDbHelper;
import app.notification.NotificationService;
import app.preferences.SettingsProvider;
import app.preferences.SettingsStore;
import app.registration.RegistrationHandler;
import app.sipservice.ContactService;
import app.sipservice.ContextHolder;
import app.sipservice.CpuWakeLock;
import app.sipservice.ServiceExecutor;
import app.sipservice.SipService;
import app.events.sync.EventSyncManager;
import app.events.sync.NetworkEventSyncManager;
import app.util3.AppConfig;
import app.util3.LooperHolder;
import app.util3.RegistrationScheduler;
import app.util3.WebServerUrl;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.jni.NativeLibrariesLoader;
import com.jalvatra.sip.SipUri;

import io.fabric.sdk.android.Fabric;


import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.sip.manager.AbstractSipManager;
import app.sip.manager.SipClient;
import app.sip.manager.SipClient.SipClientException;
import app.sip.manager.SipClient.SipClientListener;
import app.sip.manager.SipServersManager;
import lib.voip.log.App;
import lib.voip.log.DefaultLogger;

import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipManager;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class VippieApplication extends Application {

	/**
	 * Set by the constructor. Every static helper reads it without a null check, so none of them
	 * may run before the Application object exists; getInstance casts it back.
	 */
	public static Context appContext;
	public static WebServerUrl appState;
	public static RegistrationScheduler sipClient;
	public static ConnectionReceiver connectionReceiver;
	/**
	 * A single thread, so screen-state updates run one at a time in the order the broadcasts
	 * arrived. onTerminate shuts it down.
	 */
	public static ExecutorService executor = Executors.newSingleThreadExecutor();
	public static CpuWakeLock localStorage;
	/**
	 * One shared instance, so removeListener in closeSipManager and onTerminate removes the same
	 * object that openSipManager added.
	 */
	public static final SipEventListener sipListener = new SipEventListener();
	public static boolean appRunning;
	/**
	 * The base foreground state last applied by ForegroundHandler after its delay;
	 * updateForeground combines it with screenOn.
	 */
	public static boolean foreground = false;
	/**
	 * Simple class name of the last screen whose report setForeground accepted. The CallActivity
	 * filter reads it.
	 */
	public static String foregroundClass = "";
	public static boolean sipPaused = false;
	public static boolean initialized;
	/**
	 * Reset to 0 on result code 200 and raised on each failed result while retry is enabled; it
	 * picks the delay before the next attempt.
	 */
	public static int failedRegisterAttempts = 0;
	public static boolean autoReregister;
	public static boolean pendingMainLaunch = false;
	public static ForegroundHandler foregroundHandler = new ForegroundHandler();
	public static boolean screenOn;
	/**
	 * The combined foreground-and-screen state that updateForeground last acted on. Only a change
	 * of this value to true triggers registration.
	 */
	private static boolean screenForeground = false;
	/**
	 * Assigned in onCreate. registerSip, unregisterSip and ConnectionReceiver use it without a
	 * null check, so they rely on onCreate having finished.
	 */
	public static MessageDispatcher messageDispatcher;
	public static AssetManager assetManager;
	public static Tracker analyticsTracker;
	/**
	 * Cancelled when a registration succeeds with code 200.
	 */
	public static AlertDialog alertDialog;

	static {
		new ArrayList<>();
	}

	/**
	 * Installs the logger before anything else can log and publishes this object as appContext.
	 * Android calls attachBaseContext and then onCreate after this constructor.
	 */
	public VippieApplication() {
		App.Logger = new DefaultLogger();
		appContext = this;
	}

	/**
	 * The running application; it registers itself as appContext when constructed.
	 */
	public static VippieApplication getInstance() {
		return (VippieApplication) appContext;
	}

	/** A display name that is a number is shown as the app normalizes numbers; other names stay. */
	public static String formatDisplayName(String name) {
		return unique.packagename.service.cloud.MyFirebaseMessagingService.PushUtils.normalizeNumber(name);
	}

	@Deprecated
	public static ContactsPresenter getLegacyConfig() {
		return ContactsPresenter.getInstance();
	}

	public static ContentResolver getResolver() {
		return appContext.getContentResolver();
	}

	public static Registry getRegistry() {
		return ServiceRegistry.getInstance();
	}

	public static SettingsProvider getSettingsProvider() {
		return SettingsManagerImpl.getInstance();
	}

	public static SipClient getSipManager() {
		return SipManager.getInstance();
	}

	/**
	 * Throws until initAnalytics has run, which onCreate does, so callers must come after
	 * onCreate.
	 */
	public static Tracker getTracker() {
		if(analyticsTracker == null){
			throw new NullPointerException("Analytics tracker is null, analytics seems not enabled here");
		} else{
			return analyticsTracker;
		}
	}

	/**
	 * Created lazily on first use and then reused.
	 */
	public static WebServerUrl getAppState() {
		if(appState == null){
			appState = new WebServerUrl();
		}
		return appState;
	}

	/**
	 * Reached from a CLOSE message on the dispatcher looper and directly from exitApplication.
	 */
	public static void closeSipManager(){
		App.Logger.verbose("Handling sipManger close...");
		final SipManager op = (SipManager)getSipManager();
		op.deinit();
		op.removeListener(sipListener);
	}

	/**
	 * Idempotent: the wake-lock object is created only on the first call.
	 */
	public static void initLocalStorage(){
		if(localStorage == null){
			localStorage = new CpuWakeLock(appContext);
		}
	}

	/**
	 * Sets up the default EventBus so that exceptions thrown by subscribers are not rethrown.
	 * installDefaultEventBus fails if a default bus already exists, and initOnce keeps this to a
	 * single call.
	 */
	public static void initRequestQueue(){
		org.greenrobot.eventbus.EventBusBuilder eventBusBuilder = org.greenrobot.eventbus.EventBus.builder();
		eventBusBuilder.throwSubscriberException(false);
		eventBusBuilder.installDefaultEventBus();
	}

	/**
	 * Builds the scheduler only when none exists. releaseSipClient nulls the field, so the next
	 * call here creates a fresh scheduler with a new EmptyListener.
	 */
	public static void initSipClient(){
		if(sipClient == null){
			sipClient = new RegistrationScheduler(appContext);
			sipClient.setCallback(new EmptyListener());
		}
	}

	/**
	 * Builds the image-loader configuration: an unlimited disk cache in the hidden attachments
	 * folder and an LRU memory cache sized from the device heap class. The configuration is
	 * installed only if the loader is not yet initialised, so later calls build a configuration
	 * and then discard it.
	 */
	public static void initImageLoader(Context context) {
		final String com_folder_name = StorageUtils.getHiddenFilePath("attachments/");

		File f = new File(com_folder_name);
		if (!f.exists()) {
			f.mkdir();
		}
		final ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);

		final ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		int memoryClass = activityManager.getMemoryClass();
		App.Logger.info("VippieApplication memoryClass: "+ Integer.toString(memoryClass));
		// Worked example: a 64 MB heap class gives (64 - 25) / 2 = 19, so a 19 MB cache. A 24 MB
		// class gives -1 / 2 = 0 under Java truncation, which the floor below raises to 2.
		memoryClass = memoryClass - 25;
		memoryClass = memoryClass / 2;
		// A heap class of 26 MB or less leaves no room by this formula, and LruMemoryCache rejects
		// a size of zero or below, so the cache keeps at least 2 MB.
		memoryClass = Math.max(memoryClass, 2);
		App.Logger.info("VippieApplication memoryClass using custom heap size: "+ Integer.toString(memoryClass));
		// memory cache limited to half of what is left of the heap after 25 MB
		config.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(1024 * 1024 * memoryClass));
		config.defaultDisplayImageOptions(AppImageLoader.defaultOptions);
		config.imageDownloader(new ContactImageDownloader(context));
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(f));
		final ImageLoaderConfiguration newConfig = config.build();
		if(!AppImageLoader.getInstance().isInited()) {
			AppImageLoader.getInstance().initContactsObserver(newConfig, context);
		}
	}

	public synchronized static boolean getAppRunning(){
		return appRunning;
	}

	/**
	 * Runs on the dispatcher looper when a REGISTER message arrives. It locks the class monitor,
	 * the same lock used by openSipManager and the synchronized static methods, so opening and
	 * registering never overlap. It registers only when user name, password and server are
	 * non-empty and the port is positive.
	 */
	public static void handleSipRegistration(){

		synchronized (VippieApplication.class) {

			App.Logger.info("Handling sipManager registration...");

			SettingsManagerImpl sp = (SettingsManagerImpl) getSettingsProvider();

			String userName = sp.getUserName();
			String password = sp.getPassword();
			String sipServer = sp.getSipServer();
			int port = sp.getSipPort();

			// These checks accept a value made only of spaces, because isNullOrEmpty tests for
			// null and "" alone.
			boolean userProvided =  !isNullOrEmpty(userName);
			boolean passwordProvided =  !isNullOrEmpty(password);
			boolean proxyProvided = !isNullOrEmpty(sipServer);
			boolean portProvided = port > 0;

			boolean shallProceed = userProvided && passwordProvided && proxyProvided && portProvided;
			if (shallProceed) {
				String msg = String.format("User - userProvided: %b passwordProvided: %b proxyProvided: %b portProvided: %b - registration proceed", userProvided, passwordProvided, proxyProvided, portProvided);
				App.Logger.verbose(msg);

				try {
					if (getSipManager() != null) {
						((SipManager) getSipManager()).register();
					}
				} catch (SipClientException e) {
					App.Logger.debug("Error while registering", e);
				}
			}
			else {
				String msg = String.format("User - userProvided: %b passwordProvided: %b proxyProvided: %b portProvided: %b - registration aborted", userProvided, passwordProvided, proxyProvided, portProvided);
				App.Logger.verbose(msg);
			}
		}
	}

	/**
	 * Idempotent while a receiver is registered. The receiver's constructor records the current
	 * network, so its first broadcast has something to compare against. If registration fails, the
	 * field is reset to null so a later call tries again.
	 */
	public synchronized static void registerConnectionReceiver() {
		try {
			if (connectionReceiver == null) {
				App.Logger.info("VippieApplication connection receiver registering");
				connectionReceiver = new ConnectionReceiver(appContext);
				IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				appContext.registerReceiver(connectionReceiver, intentFilter);
				App.Logger.info("VippieApplication connection receiver registered");
			}
		} catch (Exception ex) {
			connectionReceiver = null;
			App.Logger.warn("VippieApplication error registering connection receiver: "+ex);
		}
	}

	/**
	 * The field is cleared even if unregisterReceiver throws, so the next
	 * registerConnectionReceiver always builds a fresh receiver.
	 */
	public synchronized static void unregisterConnectionReceiver() {
		try {
			if (connectionReceiver != null) {
				appContext.unregisterReceiver(connectionReceiver);
				App.Logger.info("VippieApplication connection receiver unregistered");
			}
		} catch (Exception ex) {
			App.Logger.warn("VippieApplication error unregistering connection receiver: "+ex);
		}
		connectionReceiver = null;
	}

	/**
	 * Hands the work to the single-thread executor so onReceive returns at once. Screen-off sets
	 * screenOn to false, and user-present (the unlock) sets it to true. A screen that is turned on
	 * but still locked changes nothing. Exceptions from execute, such as rejection after
	 * shutdownNow, are swallowed.
	 */
	public static BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {
				VippieApplication.executor.execute(new Runnable() {
					@Override
					public void run() {

						String strAction = intent.getAction();

						if(Intent.ACTION_SCREEN_OFF.equals(strAction)){
							screenOn = false;
							updateForeground();
						}

						if(Intent.ACTION_USER_PRESENT.equals(strAction)) {
							screenOn = true;
							updateForeground();
						}
					}
				});
			} catch (Exception ignore) {
			}
		}
	};

	/**
	 * Errors such as the receiver not being registered are logged rather than thrown, so this
	 * method may be called more than once.
	 */
	public static void unregisterScreenStateReceiver(){
		try {
			appContext.unregisterReceiver(screenStateReceiver);
		} catch (Exception ex) {
			App.Logger.warn("VippieApplication error unregistering screen state receiver: "+ex);
		}
	}

	/**
	 * Example: if foreground is true and screenOn is false, the combined value is false. Unlocking
	 * sets screenOn to true, the combined value becomes true and differs from screenForeground, so
	 * registerSip runs. A change to false only records the new state.
	 */
	public static void updateForeground(){
		boolean calculated = foreground && screenOn;

		String m1 = String.format("VippieApplication check foreground:%b (baseForegroundState:%b screenOn:%b)", calculated, foreground, screenOn);
		App.Logger.verbose(m1);

		String m2 = String.format("VippieApplication update foreground:%b prevForeground:%b", calculated, screenForeground);
		App.Logger.verbose(m2);

		if (screenForeground != calculated) {

			screenForeground = calculated;

			App.Logger.debug("Sip trigering register notifyApplicationForeground");

			if(calculated) {
				registerSip();
			}

		}
	}

	public static boolean isNullOrEmpty(String value){
		return value==null || value.equals("");
	}


	/**
	 * This does not register directly. It ensures the connectivity receiver and the registration
	 * scheduler (released in the background), cancels a scheduled registration and queues OPEN.
	 * Registration follows when onStarted sees a username and password. Always returns true.
	 */
	public static boolean registerSip(){
		App.Logger.debug("Sip trigering register");
		registerConnectionReceiver();
		initSipClient();

		stopSipClient();
		messageDispatcher.setOpen(false);
		return true;
	}

	/**
	 * Does nothing while the app is not marked running. When a network is up it optionally
	 * unregisters first and then queues the open. When offline it asks the scheduler to retry in
	 * 30 seconds, which is a no-op if no scheduler exists.
	 */
	public static void registerIfPossible(boolean init){
		boolean appRun = getAppRunning();
		boolean internet = isInternetAvailable();
		String msg = String.format("Register if possible appRunning:%b internetConnectionAvailable:%b", appRun, internet);
		App.Logger.info(msg);

		if (appRun) {
			if (isInternetAvailable()) {
				if (init) {
					App.Logger.info("Forced unregister before registering");
					// UNREGISTER is queued on the same handler before registerSip queues OPEN, so
					// the looper processes them in that order.
					unregisterSip();
				}

				registerSip();
			}
			else {
				int delay = 30*1000;
				scheduleRegistration(delay, false);
			}
		}
	}

	/**
	 * Only a change to the foreground acts here; the background path lives in ForegroundHandler.
	 */
	public static void notifyApplicationForeground(boolean foreground) {
		App.Logger.debug("Sip trigering register notifyApplicationForeground");
		if(foreground){
			registerSip();
		}
	}

	public static void unregisterSip(){
		messageDispatcher.requestUnregister();
	}

	/**
	 * Runs on the dispatcher looper for OPEN and FORCE_OPEN. The server list is prepared with the
	 * same force flag, and sipListener is attached before open is called.
	 */
	public static void openSipManager(boolean bForce){

		synchronized (VippieApplication.class) {

			App.Logger.info("Handling sipManager open...");

			try {
				//initialization
				final SipClient opClient = getSipManager();
				SipServersManager.getInstance().init2(bForce);
				final AbstractSipManager manager = (AbstractSipManager)opClient;
				manager.addListener(sipListener);
				//opening
				final SipManager op = (SipManager)manager;
				op.open(bForce);
			} catch (SipClientException e) {
				App.Logger.warn("Opening sip manager error: "+e);
			}
		}
	}


	public static RegistrationScheduler getSipClient() {
		return sipClient;
	}

	/**
	 * Turning retry off also cancels any registration the scheduler has pending. The default
	 * branch of onRegistrationResult reads this flag to decide whether to retry.
	 */
	public static void setAutoReregister(boolean auto){
		App.Logger.verbose("Auto reregister set to : "+auto);
		autoReregister = auto;
		if(!autoReregister && VippieApplication.sipClient != null){
			stopSipClient();
		}
	}

	public static void setSipPaused(boolean pause){
		if(pause){
			sipPaused = true;
		} else{
			sipPaused = false;
		}
	}

	/**
	 * Releases the screen receiver and the scheduler. If a main-screen relaunch was requested, the
	 * flag is cleared before the launch so the relaunch fires once, and Main starts in a new task
	 * that replaces the existing one.
	 */
	public static synchronized void onAppClosed(){

		unregisterScreenStateReceiver();
		releaseSipClient();

		if(pendingMainLaunch){
			pendingMainLaunch = false;
			Intent launchMain = new Intent(appContext, Main.class);
			launchMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			appContext.startActivity(launchMain);
		}
	}

	/**
	 * The scheduler's pending registration is cancelled before the reference is dropped.
	 */
	public static void releaseSipClient(){
		if(sipClient != null){
			stopSipClient();
			sipClient = null;
		}
	}

	/**
	 * The order matters: removing the connectivity receiver and clearing appRunning first stops
	 * network broadcasts from queuing new registrations. Then the contact service is disconnected,
	 * the SIP manager is closed, a FINISH broadcast tells listening activities to close, and
	 * onAppClosed releases what remains.
	 */
	public static void exitApplication(){

		App.Logger.info("VippieApplication.Application exit");

		unregisterConnectionReceiver();

		setSipPaused(false);
		setAppRunning(false);

		((ServiceExecutor) StringUtil.getContactRepository()).disconnect();

		VippieApplication.closeSipManager();

		App.Logger.info("Closing all activities");
		Intent close = new Intent("unique.packagename.FINISH");
		appContext.sendBroadcast(close);

		onAppClosed();
	}


	/**
	 * The local dispatch period is given in seconds, so hits are sent every 30 minutes.
	 * Advertising-ID collection and automatic screen tracking are turned on.
	 */
	public final void initAnalytics(){
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		analytics.setLocalDispatchPeriod(1800);

		analyticsTracker = analytics.newTracker(getString(R.string.ga_trackingId));
		analyticsTracker.enableAdvertisingIdCollection(true);
		analyticsTracker.enableAutoActivityTracking(true);
	}



	/**
	 * Initialises a fresh registration handler, then clears its saved state and resets it.
	 */
	public static void initNotifications(Context context){
		RegistrationHandler regHandler = new RegistrationHandler(context);
		regHandler.init("-1");
		regHandler.clearSavedState();
		regHandler.reset();
	}

	/**
	 * The initialized flag is checked and set under the class lock, so only the first call runs
	 * these steps, including the EventBus install, which must not be repeated.
	 */
	public static synchronized void initOnce(Context context){
		if(!initialized){
			initialized = true;

			initSipClient();
			initLocalStorage();
			initRequestQueue();
			initImageLoader(context);
		}
	}


	public final void attachCallbacks(VippieApplication application){
		AppConfig.init(application);
	}

	@Override
	public void attachBaseContext(Context base) {
		// Runs before onCreate, so the asset manager and MultiDex are ready before any other
		// startup code.
		super.attachBaseContext(base);
		// The assets exist only once the base context is attached, so the font views' manager is
		// set here rather than in the constructor.
		assetManager = base.getAssets();
		// MultiDex must be installed from attachBaseContext so that classes in secondary dex files
		// can load before onCreate uses them.
		MultiDex.install(this);
	}

	@Override
	public void onLowMemory(){
		super.onLowMemory();
		App.Logger.warn("VippieApplication.onLowMemory()");
		if (AppImageLoader.getInstance().isInited()) {
			AppImageLoader.getInstance().clearMemoryCache();
		}
	}

	@Override
	public void onCreate() {
		// Native libraries load first. Crash reporting is set up before initOnce, so failures
		// during the rest of startup are reported.
		super.onCreate();

		App.Logger.verbose("VippieApplication.onCreate()");

		NativeLibrariesLoader.loadLibraries(appContext);

		attachCallbacks(this);
		initCrashReporting();
		initOnce(this.getApplicationContext());
		StorageUtils.initPaths(this);

		setAutoReregister(true);

		initAnalytics();

		VippieDatabase.openDatabase(this);

		// The dispatcher's handler and its looper are created lazily, on the first request that
		// needs them.
		messageDispatcher = new MessageDispatcher();
		VippieApplication.initAppServices(this.getApplicationContext());
	}

	@Override
	public void onTerminate() {
		// Tears down in order: connectivity receiver, SIP manager, database, and contact service.
		// shutdownNow then drops queued screen-state tasks, and quitting the dispatcher looper
		// discards its pending SIP messages. stopLooper goes through getHandler, so it creates a
		// handler and looper if none existed and then quits them.
		super.onTerminate();

		App.Logger.verbose("VippieApplication.onTerminate()");

		setAppRunning(false);
		unregisterConnectionReceiver();

		final SipManager op = (SipManager)getSipManager();
		op.deinit();
		op.removeListener(sipListener);

		VippieDatabase.closeDatabase();
		((ServiceExecutor) StringUtil.getContactRepository()).disconnect();

		try {
			executor.shutdownNow();
		} catch (Exception ignore) {
		}

		MessageDispatcher dispatcher = messageDispatcher;
		if (dispatcher != null) {
			dispatcher.stopLooper();
		}
	}

	/**
	 * Wipes local user state: settings return to defaults, are saved and are copied to the default
	 * shared preferences. Then profile data, database tables and stored events are cleared, the
	 * SIP server list is reset and notification registration is set up again.
	 */
	public static void initServices(Context context){

		SettingsStore store =  ((SettingsManagerImpl)getSettingsProvider()).getSettingsStore();
		store.resetToDefaults();
		store.save();
		store.writeToPreferences(PreferenceManager.getDefaultSharedPreferences(context));

		ProfileRepository.clearAll();
		VippieDatabase.clearAllTables();
		EventsDbHelper.clearAll(context);

		stopSipService();

		VippieApplication.initNotifications(context);
	}

	/**
	 * When the stored display name or user name is empty, a placeholder is reported instead. A
	 * null value is passed through unchanged, because "".equals(null) is false.
	 */
	public void initCrashReporting() {
		Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

		SettingsManagerImpl settingsProvider = (SettingsManagerImpl) getSettingsProvider();
		String displayName = settingsProvider.getDisplayName();
		String userName = settingsProvider.getUserName();

		displayName = "".equals(displayName) ? "startingDisplayname" : displayName;
		userName = "".equals(userName) ? "startingUsername" : userName;

		Crashlytics.setUserIdentifier(displayName);
		Crashlytics.setUserName(userName);
	}

	public static void stopSipService(){
		SipServersManager.getInstance().reset();
	}

	/**
	 * Each dependency is installed only if it is unset, so repeated calls keep the existing
	 * objects. The balance handler and the rate service are set together, and only when the
	 * balance handler is missing.
	 */
	public static void initAppServices(Context context){
		if (StringUtil.getContactSource() == null) {
			ContextHolder contextHolder = new ContextHolder(context.getApplicationContext());
			StringUtil.setContactSource(contextHolder);
		}
		if (StringUtil.getProvider() == null) {
			StringUtil.setProvider(new ContactsDao(context));
		}
		ServiceRegistry registry = (ServiceRegistry) getRegistry();
		if (registry.balanceHandler == null) {
			registry.balanceHandler = new unique.packagename.features.balance.BalanceHandler();
			registry.store = new app.rate.RateService();
		}
	}


	public static synchronized void setAppRunning(boolean isRunning) {
		VippieApplication.appRunning = isRunning;
	}

	/**
	 * Returns "" when the package lookup fails for any reason.
	 */
	public static String getVersionName(){
		String version = "";
		try {
			Context context = VippieApplication.appContext;
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch(Exception ex){
			App.Logger.info(ex);
			version = "";
		}
		return version;
	}

	/**
	 * Places a cellular call through the system dialer package for the platform: telecom above
	 * KitKat, the phone app otherwise. Without CALL_PHONE permission, no call starts; the number
	 * is saved in the "callthru_number" preferences file and the permission is requested with code
	 * 777. If the targeted package has no matching activity, the call is retried with an
	 * ACTION_CALL intent that has no package restriction.
	 */
	public static void placeCall(Activity activity, String phoneNumber) {
		App.Logger.info("VippieApplication nativeCall: "+phoneNumber);

		Uri call = Uri.fromParts("tel", Uri.decode(phoneNumber), null);
		final Intent intent = new Intent(Intent.ACTION_CALL, call);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			intent.setPackage("com.android.server.telecom");
		}
		else {
			intent.setPackage("com.android.phone");
		}

		try {
			boolean permissionGranted = ContextCompat.checkSelfPermission(activity,
					Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;

			if (!permissionGranted) {
				String[] perms = {"android.permission.CALL_PHONE"};
				String key = "callthru_number";

				SharedPreferences sharedPref = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString(key, phoneNumber);
				editor.apply();

				ActivityCompat.requestPermissions(activity, perms, 777);
			}
			else {
				activity.startActivity(intent);
			}

		} catch (ActivityNotFoundException e) {
			App.Logger.info("VippieApplication nativeCallchooseDialog: "+phoneNumber);
			Intent fallbackIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", Uri.decode(phoneNumber), null));
			fallbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(fallbackIntent);
		}
	}

	/**
	 * Does nothing when no scheduler exists.
	 */
	public static void stopSipClient(){
		if(sipClient != null){
			sipClient.cancelRegistration();
		}
	}

	/**
	 * Returns true only when an active network exists, its state is CONNECTED, and it reports both
	 * connected and available. If there is no active network or an exception occurs, it returns
	 * false.
	 */
	public static boolean isInternetAvailable() {
		try {
			int result = 0;
			ConnectivityManager mgr = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mgr.getActiveNetworkInfo();
			if(info != null){
				NetworkInfo.State state = info.getState();
				boolean isConnected = info.isConnected();
				boolean isAvailable = info.isAvailable();
				String m = String.format("Internet connection state: %s connected: %b available: %b", state, isConnected, isAvailable);
				App.Logger.info(m);
				if(state == NetworkInfo.State.CONNECTED && isConnected && isAvailable){
					result = 1;
				}
			}
			return result == 1;
		} catch (Exception ex) {
			App.Logger.warn("Error while checking internet connection availability: "+ex);
		}
		return false;
	}

	public static boolean isRegisterPossible(){
		boolean registerPossible = false;
		SettingsManagerImpl sp = (SettingsManagerImpl) getSettingsProvider();
		String userName = sp.getUserName();
		String password = sp.getPassword();
		boolean validUserName = !StringUtil.isBlank(userName);
		boolean validPassword = !StringUtil.isBlank(password);

		registerPossible = validUserName && validPassword;

		String m = String.format("registerPossible: %b userValid: %b passwordValid: %b", registerPossible, validUserName, validPassword);
		App.Logger.info(m);

		return registerPossible;
	}

	/**
	 * Checks only the type of the active network, not whether it is connected. With no active
	 * network, getType throws a NullPointerException, which the catch turns into false.
	 */
	public static boolean isWifiConnected(){
		try {
			int result = 0;
			ConnectivityManager mgr = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mgr.getActiveNetworkInfo();
			boolean connectedWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
			if(connectedWifi){
				result = 1;
			}
			return result == 1;
		} catch (Exception ex) {
			App.Logger.warn("Error while checking internet connection availability: "+ex);
		}
		return false;
	}

	/**
	 * Requires an active mobile network that reports connected; a missing network gives false.
	 */
	public static boolean isMobileDataConnected(){
		ConnectivityManager connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		boolean connectedMobile = info !=null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE ? true : false;
		return connectedMobile;
	}

	/**
	 * Precedence: the contact's name when the contact has an id of 0 or more and a non-blank name;
	 * otherwise the number; otherwise the display name of the contact's default phone; otherwise
	 * "". Example: an unsaved contact with id -1 and number "100" yields "100".
	 */
	public static String getDisplayName(Contact contact, String number){
		String name = null;
		if(contact != null && contact.getId() >= 0 && contact.getName() != null && !contact.getName().trim().equals("")){
			name = contact.getName();
		}
		else if(number != null){
			name = number;
		}
		else {
			SipUri uri = contact != null ? contact.getDefaultPhone() : null;
			name = uri != null ? uri.displayName : "";
		}
		return name;
	}

	/**
	 * An empty or null number yields the default contact-name string. Otherwise, when no contact
	 * matches, getDisplayName receives a null contact and returns the number itself.
	 */
	public static String getContactName(String number) {
		String contactName = "";
		if (!isNullOrEmpty(number)) {
			ContactsDao contactsDao = (ContactsDao)StringUtil.getProvider();
			Contact contact = contactsDao.getContactByNumber(number, false);
			contactName = getDisplayName(contact, number);
		} else {
			contactName = appContext.getString(R.string.contact_name_default);
		}
		return contactName;
	}

	@Deprecated
	public static void showCallError(SipUri number, int action){
		if(number.isValid()){
			if(action == 0){
				App.Logger.error("Action is not supported:"+action);
				Toast.makeText(VippieApplication.appContext, "Action is not supported:"+action, Toast.LENGTH_LONG).show();
			}
			else if(action == 1){
				App.Logger.error("Action is not supported:"+action);
				Toast.makeText(VippieApplication.appContext,
						"Action is not supported:"+action, Toast.LENGTH_LONG).show();
			}
		}
		else{
			Toast.makeText(VippieApplication.appContext, R.string.empty_number_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The dialog is shown but not stored in alertDialog, so a successful registration does not
	 * cancel it.
	 */
	public static void showChoiceDialog(Context context, String title, String[] items, DialogInterface.OnClickListener onClickListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setItems(items, onClickListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Reads the field once into a local, so a release that nulls sipClient between the check and
	 * the call cannot cause a null dereference here.
	 */
	public static void scheduleRegistration(long defaultDelay, boolean scheduleWhenInBlockRange){
		RegistrationScheduler scheduler = sipClient;
		if(scheduler != null){
			scheduler.scheduleRegistration(defaultDelay, scheduleWhenInBlockRange);
		}
	}

	/**
	 * Every report marks the screen as on. A report that passes the filter replaces any pending
	 * FOREGROUND message with one delayed by 3 seconds, so only the last accepted report in a
	 * burst is applied. Example: with "Main" last in front, a background report from CallActivity
	 * is dropped, while a foreground report from it is queued.
	 */
	public static void setForeground(boolean foreground, String classname){
		screenOn = true;

		Message msg = foregroundHandler.obtainMessage(ForegroundHandler.FOREGROUND);
		// a background report from CallActivity is skipped while another screen was last in front
		if(TextUtils.isEmpty(foregroundClass) || foregroundClass.equals("CallActivity") || foreground || !classname.equals("CallActivity")){
			foregroundHandler.removeMessages(ForegroundHandler.FOREGROUND);
			msg.obj = new Pair<Boolean, String>(foreground, classname);
			foregroundHandler.sendMessageDelayed(msg, ForegroundHandler.DELAY);

			foregroundClass = classname;
			String c = String.format("Application set foreground scheduled: %b from classname: %s", foreground, classname);
			App.Logger.verbose(c);
		}
	}

	public static MessageDispatcher getMessageDispatcher(){
		return messageDispatcher;
	}

	/**
	 * Turns SIP operations into messages on one background looper, so open, register, unregister
	 * and close run one at a time in queue order.
	 */
	public static class MessageDispatcher{

	public Handler handler;

	public void setOpen(boolean bForce){
		if(bForce){
			getHandler().sendEmptyMessage(SipMessageHandler.FORCE_OPEN);
		} else{
			getHandler().sendEmptyMessage(SipMessageHandler.OPEN);
		}
	}

	/**
	 * Message codes for SIP work on the dispatcher looper. PAUSE and UNREGISTER perform the same
	 * unregister call, and a failure in either is only logged.
	 */
	public static class SipMessageHandler extends Handler{
		public static final int OPEN = 0;
		public static final int FORCE_OPEN = 1;
		public static final int REGISTER = 2;
		public static final int PAUSE = 3;
		public static final int CLOSE = 4;
		public static final int UNREGISTER = 5;

		public SipMessageHandler(Looper looper){
			super(looper);
		}

		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
				case FORCE_OPEN:{
					openSipManager(true);
					break;
				}
				case OPEN:{
					openSipManager(false);
					break;
				}
				case REGISTER:{
					handleSipRegistration();
					break;
				}
				case PAUSE:{
					try {
						((SipManager) getSipManager()).unregister();
					} catch (SipClientException e) {
						App.Logger.debug("Error while unregistering", e);
					}
					break;
				}
				case CLOSE:{
					closeSipManager();
					break;
				}
				case UNREGISTER:{
					try {
						((SipManager) getSipManager()).unregister();
					} catch (SipClientException e) {
						App.Logger.debug("Error while unregistering", e);
					}
					break;
				}
			}
		}
	}

	/**
	 * Removes any pending REGISTER, including the delayed one from a connectivity change, so a
	 * registration queued earlier does not run after this unregister.
	 */
	public void requestUnregister(){
		getHandler().removeMessages(SipMessageHandler.REGISTER);
		getHandler().sendEmptyMessage(SipMessageHandler.UNREGISTER);
	}

	/**
	 * Removing the pending REGISTER first means at most one registration is waiting, however many
	 * requests arrive.
	 */
	public void requestRegistration(){
		getHandler().removeMessages(SipMessageHandler.REGISTER);
		getHandler().sendEmptyMessage(SipMessageHandler.REGISTER);
	}

	public void requestDelayedRegistration(){
		// 3 * 2000 = 6000 ms. Each call replaces the previous delayed REGISTER, so a burst of
		// connectivity broadcasts restarts the 6-second wait.
		int delay = 3 * 2000;
		getHandler().removeMessages(SipMessageHandler.REGISTER);
		getHandler().sendEmptyMessageDelayed(SipMessageHandler.REGISTER, delay);
	}

	/**
	 * Synchronized lazy creation, so concurrent first callers share one handler and its looper.
	 */
	public final synchronized Handler getHandler(){
		if(handler == null){
			LooperHolder looperHolder = new LooperHolder();
			handler = new SipMessageHandler(looperHolder.getLooper());
		}
		return handler;
	}

	public void stopLooper(){
		getHandler().getLooper().quit();
	}
}

	/**
	 * Created at class initialisation with the no-argument Handler constructor. FOREGROUND carries
	 * a Pair of the new state and the reporting class name. TOAST_STRING carries the text in obj.
	 * TOAST_RESOURCE carries a string resource id in arg1 and optional format arguments in obj.
	 */
	public static class ForegroundHandler extends Handler{
		public static final int FOREGROUND = 7;
		public static final int TOAST_STRING = 5;
		public static final int TOAST_RESOURCE = 6;
		public static final int DELAY = 3000;

		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case FOREGROUND:{
					Pair<Boolean, String> pair = ((Pair<Boolean, String>)msg.obj);
					// Only a real change of the base state acts. Moving to the background
					// unregisters SIP directly on this handler's thread, ends the SipService
					// thread and starts ContactService. Moving to the foreground stops
					// ContactService; the registration itself comes from
					// notifyApplicationForeground.
					if (foreground != pair.first) {
						foreground = pair.first;
						notifyApplicationForeground(pair.first);

						// While the app is not marked running, every accepted change in either
						// direction starts the event sync, network sync and notification services.
						if (!getAppRunning()) {
							EventSyncManager.start(VippieApplication.appContext);
							NetworkEventSyncManager.start(VippieApplication.appContext);
							NotificationService.start(VippieApplication.appContext);
						}

						String m = String.format("Application set foreground: %b from class: %s", pair.first, pair.second);
						App.Logger.verbose(m);

						if (!pair.first) {
							try {
								VippieApplication.unregisterScreenStateReceiver();
								VippieApplication.releaseSipClient();
								SipManager manager = (SipManager) VippieApplication.getSipManager();
								manager.unregister();

								SipService.finishThread();
								Intent closeSipService = new Intent(appContext, ContactService.class);
								VippieApplication.appContext.startService(closeSipService);
							} catch (SipClientException e) {
								e.printStackTrace();
							}
						}
						else {
							Intent intent = new Intent(VippieApplication.appContext, ContactService.class);
							VippieApplication.appContext.stopService(intent);
						}
					}
					else {
						String m = String.format("Application set foreground skipped, app is in foreground: %b from class: %s", pair.first, pair.second);
						App.Logger.verbose(m);
					}
					break;
				}
				case TOAST_STRING:{
					String toast = (String)msg.obj;
					Toast.makeText(appContext, toast, Toast.LENGTH_LONG).show();
					break;
				}
				case TOAST_RESOURCE:{
					int res = msg.arg1;
					Object[] objects = (Object[])msg.obj;
					String toast = "";
					if(objects != null){
						toast = appContext.getString(res, objects);
					} else{
						toast = appContext.getString(res);
					}
					Toast.makeText(appContext, toast, Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
	}

	/**
	 * Keeps the network and IPv4 address seen at the previous broadcast, starting from the values
	 * read at construction, and uses them to decide whether a reconnect is a new network.
	 */
	public static class ConnectionReceiver extends BroadcastReceiver {
		public NetworkInfo previousNetworkInfo;
		public String previousAddress;

		public ConnectionReceiver(Context context) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			previousNetworkInfo = connectivityManager.getActiveNetworkInfo();
			previousAddress = getLocalIpAddress();
		}

		/**
		 * Walks all interfaces and returns the first non-loopback address whose text is a dotted
		 * IPv4 address, which skips IPv6 addresses. Returns null if none matches or if enumeration
		 * throws.
		 */
		public static String getLocalIpAddress() {
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							String ipAddress = inetAddress.getHostAddress();
							// first non-loopback IPv4 address
							if (ipAddress.matches("\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b")) {
								return ipAddress;
							}
						}
					}
				}
			} catch (Exception ex) {
				App.Logger.error(ex.toString());
			}
			return null;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
			boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
			NetworkInfo otherNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
			String currentAddress = getLocalIpAddress();

			App.Logger.debug("ConnectionReceiver: noConnectivity=" + noConnectivity);
			App.Logger.debug("ConnectionReceiver: currentNetworkInfo=" + reason);
			App.Logger.debug("ConnectionReceiver: isFailover=" + isFailover);
			App.Logger.debug("ConnectionReceiver: currentNetworkInfo=" + currentNetworkInfo);
			App.Logger.debug("ConnectionReceiver: currentNetworkInfo=" + currentAddress);
			App.Logger.debug("ConnectionReceiver: previousNetworkInfo=" + previousNetworkInfo);
			App.Logger.debug("ConnectionReceiver: previousNetworkInfo=" + previousAddress);
			App.Logger.debug("ConnectionReceiver: otherNetworkInfo=" + otherNetworkInfo);

			try {
				if (currentNetworkInfo == null || currentNetworkInfo.getState() != NetworkInfo.State.CONNECTED) {
					VippieApplication.messageDispatcher.requestUnregister();
				}
				else if (currentNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {

					boolean appRunning = VippieApplication.getAppRunning();

					App.Logger.info("Connection established appRunning: "+appRunning);

					if (appRunning) {

						boolean hasNetworkChanged = true;

						if (previousNetworkInfo != null && previousNetworkInfo.getType() == currentNetworkInfo.getType()) {
							if (previousNetworkInfo.getType() == currentNetworkInfo.getType() && currentAddress != null && currentAddress.equals(previousAddress)) {
								hasNetworkChanged = false;
							}
						}

						App.Logger.debug("ConnectionReceiver: hasNetworkChanged=" + hasNetworkChanged);

						if (hasNetworkChanged) {
							VippieApplication.messageDispatcher.requestUnregister();
						}

						VippieApplication.messageDispatcher.requestDelayedRegistration();
					}
				}
			}
			catch (Exception ex) {
				App.Logger.warn("Error while handling connectivity state change: "+ex);
			}

			previousNetworkInfo = currentNetworkInfo;
			previousAddress = currentAddress;
		}
	}

	/**
	 * Receives SIP manager callbacks. onStarted queues registration only when both the user name
	 * and the password are non-blank.
	 */
	public static class SipEventListener implements SipClientListener{

		@Override
		public void onCreated(SipClient client){
			App.Logger.debug("SipManager.onOpen");
		}

		@Override
		public void onRestart(SipClient client){
			App.Logger.verbose("SipManager.onRegistrationStarted()");
		}

		@Override
		public void onStarted(SipClient client){
			App.Logger.info("VippieApplication sipManager ready");
			if(VippieApplication.isRegisterPossible()){
				App.Logger.info("VippieApplication handleSipManagerRegister");
				getMessageDispatcher().requestRegistration();
			}
		}

		@Override
		public void onFailed(SipClient client) {

		}

		@Override
		public void onStopped(SipClient client){
			App.Logger.warn("SipManager.onClose");
		}

		@Override
		public void onRegistrationResult(SipClient client, int code, int reason, String message){

			switch(code){

				case 0:
					break;

				case 200:
					//registered
					failedRegisterAttempts = 0;
					VippieApplication.stopSipClient();

					AlertDialog dialog = alertDialog;
					if (dialog != null) {
						try {
							dialog.cancel();
						}
						catch (IllegalArgumentException ex) {
							App.Logger.info("Alert dialog was canceled before");
						}
					}
					break;

				default:
					boolean reregister = autoReregister;

					boolean internetConnectionAvailable = isInternetAvailable();
					String debugMessage = String.format("AutoReregister enabled: %b internet: %b invalidRegAttempts: %d", reregister, internetConnectionAvailable, failedRegisterAttempts);
					App.Logger.info(debugMessage);

					if (reregister && internetConnectionAvailable) {
						failedRegisterAttempts++;
						// Attempts 1 to 5 wait 5000 ms and later attempts wait 30000 ms. For
						// example, the third failure waits 5 seconds and the sixth waits 30
						// seconds.
						int idleTime = failedRegisterAttempts <= 5 ? 5*1000 : 30*1000;
						App.Logger.info("Next registration attempt after: " + idleTime);
						VippieApplication.stopSipClient();
						VippieApplication.scheduleRegistration(idleTime, false);
					}
					else {
						RegistrationScheduler rs = VippieApplication.getSipClient();
						if(rs != null) {
							rs.cancelRegistration();
						}
					}
					break;
			}
		}
	}

	/**
	 * Given to each new scheduler by initSipClient; it declares no callback methods of its own.
	 */
	public static class EmptyListener implements RegistrationScheduler.RegistrationCallback {

		public EmptyListener(){
		}
	}
}
