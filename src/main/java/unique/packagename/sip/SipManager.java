/*
 * Singleton SIP client that drives SipService and relays its broadcasts to SipClientListeners.
 * start runs open, which initialises the service, records serviceContext and registers the local
 * receivers, and then runs register, which registers the stack and posts a refresh task.
 * Registration state broadcasts go to handleRegistrationResult, account broadcasts become onFailed
 * calls, and a lost service connection triggers deinit. deinit tears each piece down separately
 * and asks the service to deinit after a delay. The busy flag is cleared by stop, restart, deinit
 * and a successful unregister.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.util.log.Logger;
import app.sip.manager.AbstractSipManager;
import app.sip.manager.SipAccountController;
import app.sip.manager.SipClient;
import app.sip.manager.SipClient.SipClientException;
import app.sip.manager.SipClient.SipClientListener;

import app.presence.web.WebPresenceManager;
import app.sipservice.ServiceBinder;
import app.sipservice.SipRefreshTask;
import app.sipservice.SipService;
import app.sipservice.SipStartTask;
import app.sip.SipAudioManager;
import app.sip.VoicemailNotifier;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;

public class SipManager extends AbstractSipManager {

	/**
	 * Forwards each received broadcast's action as obj of a what-0 message to the static handler;
	 * when no handler is set, the broadcast is only logged.
	 */
	public static class SipServiceReceiver extends BroadcastReceiver {

		public static Handler handler;

		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = "SipManager service broadcast received: " + intent;
			Logger.ErrorLogger.debug(msg);
			if (handler != null) {
				Message m = handler.obtainMessage(0, intent.getAction());
				handler.sendMessage(m);
			} else {
				Logger.ErrorLogger.warn("SipManager: no bind handler set");
			}
		}

	}

	/** Receives registration state changes **/
	public BroadcastReceiver regStateReceiver = new BroadcastReceiver() {
		// Registered in onOpen for the REGSTATE_CHANGED action and removed again in deinit.
		public void onReceive(Context context, Intent intent) {
			int code = intent.getExtras().getInt("EXTRA_REGSTATE");
			String msg = intent.getExtras().getString("EXTRA_REGSTATE_INFO");
			handleRegistrationResult(code, msg);
		}
	};

	/** Receives sip account messages and notifies listeners **/
	public BroadcastReceiver accountsReceiver = new BroadcastReceiver() {
		// Any account message, whatever its content, is reported to every listener as a failure of
		// this manager.
		public void onReceive(Context context, Intent intent) {
			for (SipClientListener l : listeners) {
				l.onFailed(SipManager.this);
			}
		}
	};

	// begin instance singleton
	public static SipManager instance = null;

	/**
	 * Creates the manager lazily with the application context; holding the class lock keeps two
	 * threads from each creating an instance.
	 */
	public static SipClient getInstance() {
		synchronized(SipManager.class) {
			if (null == instance) {
				instance = new SipManager(VippieApplication.appContext);
			}
		}
		return instance;
	}

	// end instance singleton

	/** Context is needed at least for binding android service **/
	public final Context context;

	/** Flag passed to open(); when false, register() marks the manager busy
	 */
	public boolean opened;


	/** Audio manager implementation **/
	public SipAudioManager audioManager;
	public SipMessagesManager messagesManager;
	public VoicemailNotifier voicemailNotifier;
	public SipAccountController accountController;

	/**
	 * The account controller and the avatar manager are added as listeners here, so they see
	 * events from the first open onward.
	 */
	public SipManager(Context context) {
		Logger.ErrorLogger.info("SipManager.create()");
		this.context = context;
		audioManager = new SipAudioManager(context);
		messagesManager = new SipMessagesManager();
		voicemailNotifier = new VoicemailNotifier();
		accountController = new WebPresenceManager(context);
		addListener(accountController);
		addListener(AvatarManager.getInstance());
	}

	/**
	 * Exceptions from service init, onOpen or notifyStarted are logged and not rethrown, so open
	 * returns normally even then; messagesManager and accountController are started before that
	 * block.
	 */
	public synchronized void open(boolean isPrimary) throws SipClientException {
		Logger.ErrorLogger.debug("SipManager opening...");
		this.opened = isPrimary;
		messagesManager.attach(this);
		accountController.start();
		try {
			Logger.ErrorLogger.debug("SipManager starting service...");
			SipService.init(context);
			// register needs serviceContext for the voicemail receiver, so open must run before
			// register, as start does.
			serviceContext = context;
			onOpen();
			notifyStarted();
		} catch (Exception e) {
			Logger.ErrorLogger.error(e);
		}
	}

	/**
	 * Registration status is set to 0 on both paths; on failure busy keeps its old value and the
	 * error is wrapped in SipClientException.
	 */
	@Override
	public synchronized void stop() throws SipClientException {
		Logger.ErrorLogger.debug("SipManager - networkChanged...");
		try {
			SipService.releaseSipManager();
			busy = false;
		} catch (Exception e) {
			setRegistrationStatus(0);
			throw new SipClientException(e);
		}
		setRegistrationStatus(0);
	}

	@Override
	public void register() throws SipClientException {
		// The lock covers only the internet check and the busy flag, so the stack registration
		// below runs outside it.
		synchronized(this) {
			if (!VippieApplication.isInternetAvailable()) {
				Logger.ErrorLogger.warn("SipManager - register call ignored, internet connection not available");
				return;
			}

			// set busy when the manager was not opened
			if(!opened) {
				busy = true;
			}
		}
		try {
			Logger.ErrorLogger.debug("SipManager calling sip stack registration...");
			super.register();
			// Posted to the service's handler after the stack registration; a failure anywhere in
			// this block reports result -1 to handleRegistrationResult before rethrowing.
			SipService.sipHandler.post(new SipRefreshTask());
			Logger.ErrorLogger.debug("SipManager sip stack registered");
			voicemailNotifier.registerReceiver(serviceContext);
		} catch (Exception e) {
			handleRegistrationResult(-1, null);
			throw new SipClientException(e);
		}
	}

	/**
	 * Does nothing unless registered; registration result 0 is reported whether stopSipManager
	 * succeeds or fails.
	 */
	public synchronized void unregister() throws SipClientException {
		if (this.registered) {
			Logger.ErrorLogger.debug("SipManager - unregistering...");
			try {
				SipService.stopSipManager();
				busy = false;
				Logger.ErrorLogger.debug("SipManager - unregistered");
			} catch (Exception e) {
				handleRegistrationResult(0, null);
				throw new SipClientException(e);
			}
			handleRegistrationResult(0, null);
		}

	}

	/**
	 * Set by open or by onServiceConnected and cleared by deinit; restartService does nothing
	 * while it is null.
	 */
	public static Context serviceContext;

	/**
	 * Each teardown step has its own try block, so one failure does not skip the rest; a receiver
	 * that was never registered throws IllegalArgumentException, which is only logged at debug
	 * level.
	 */
	public void deinit() {
		handleRegistrationResult(0, null);
		try {
			messagesManager.clear();
		} catch (Exception e) {
			Logger.ErrorLogger.error(e);
		}
		try {
			accountController.close();
		} catch (Exception e) {
			Logger.ErrorLogger.error(e);
		}
		try {
			voicemailNotifier.messageCount = 0;
			try {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(voicemailNotifier.messageReceiver);
			} catch (Exception e) {
				Log.w("SipMwiManager", "Cannot unregister receiver" + e);
			}
		} catch (Exception e) {
			Logger.ErrorLogger.error(e);
		}
		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(regStateReceiver);
		} catch (IllegalArgumentException e) {
			Logger.ErrorLogger.debug("Reciver was not registered");
		} catch (Exception e) {
			Logger.ErrorLogger.error(e);
		}
		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(accountsReceiver);
		} catch (IllegalArgumentException e) {
			Logger.ErrorLogger.debug("Reciver was not registered");
		} catch (Exception e) {
			Logger.ErrorLogger.error(e);
		}
		try {
			context.unbindService(sipServiceConnection);
		} catch (IllegalArgumentException e) {
			Logger.ErrorLogger.debug("SipManager Unbinding is not possible");
		} catch (Exception e) {
			Logger.ErrorLogger.error(e);
		}

		// The service is asked by broadcast to deinit itself 1000 ms later, after the receivers
		// and the binding are already gone.
		final int opDelay = 1000;
		String msg = String.format("SipManager deinit service in %d ms", opDelay);
		Logger.ErrorLogger.debug(msg);
		Intent deinitIntent = SipService.createDeinitIntent(opDelay);
		context.sendBroadcast(deinitIntent);
		serviceContext = null;
		busy = false;
		// Listeners hear onStopped only after serviceContext and busy have been reset.
		for (SipClientListener l : listeners) {
			l.onStopped(this);
		}
	}

	/**
	 * Releases the SIP stack and its thread now, so that start() sets it up again with the
	 * changed settings. Listeners get onRestart.
	 */
	public synchronized void restart() {
		Logger.ErrorLogger.debug("SipManager restarting...");
		SipService.finishThread();
		busy = false;
		setRegistrationStatus(0);
		for (SipClientListener l : listeners) {
			l.onRestart(this);
		}
	}

	/**
	 * Opens the client (which initialises the stack) and registers.
	 */
	public void start(boolean isPrimary) throws SipClientException {
		open(isPrimary);
		register();
	}

	public void restartService() {
		if (serviceContext != null) {
			// Re-runs SipStartTask on the service handler, and only after open or a service
			// connection has set serviceContext.
			SipService.sipHandler.post(new SipStartTask());
		}
	}

	public AvatarManager getAvatarManager() {
		return AvatarManager.getInstance();
	}

	public ServiceConnection sipServiceConnection = new ServiceConnection() {

		// Takes serviceContext from the binder and then does what open does after SipService.init.
		@Override
		public void onServiceConnected(ComponentName id, IBinder binder) {
			Logger.ErrorLogger.info("ISipService: Connected");
			serviceContext = ((ServiceBinder) binder).context;
			onOpen();
			notifyStarted();
		}

		// Losing the service connection tears everything down through deinit.
		@Override
		public void onServiceDisconnected(ComponentName id) {
			Logger.ErrorLogger.warn("ISipService: Disconnected");
			deinit();
		}
	};


	/**
	 * Runs on each open and on each service connection. The two receiver registrations are guarded
	 * separately and a failure is only logged as a warning, after which every listener gets
	 * onCreated.
	 */
	public void onOpen() {

		Logger.ErrorLogger.debug("SipManager onOpen");
		try {
			IntentFilter intentFilter = new IntentFilter("com.netlive.pbx.REGSTATE_CHANGED");
			LocalBroadcastManager.getInstance(context).registerReceiver(regStateReceiver, intentFilter);
			Logger.ErrorLogger.debug("SipManager registered regStateReceiver");
		} catch (Exception e) {
			String errMsg = "SipManager regStateReceiver registration error: " + e;
			Logger.ErrorLogger.warn(errMsg);
		}
		try {
			IntentFilter intentFilter = new IntentFilter("com.netlive.pbx.SIP_ACOUNTS_MSG");
			LocalBroadcastManager.getInstance(context).registerReceiver(accountsReceiver, intentFilter);
			Logger.ErrorLogger.debug("SipManager registered regStateReceiver");
		} catch (Exception e) {
			String errMsg = "SipManager accountsReceiver registration error: " + e;
			Logger.ErrorLogger.warn(errMsg);
		}
		for (SipClientListener l : listeners) {
			l.onCreated(this);
		}
	}

}
