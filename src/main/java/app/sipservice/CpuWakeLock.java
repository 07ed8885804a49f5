package app.sipservice;

import android.content.Context;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

import common.util.log.Logger;

/**
 * On mobile devices, the CPU will go to sleep a certain amount of time
 * after the screen has been turned off to save power.
 * CpuWakeLock can be used to avoid the CPU to go to sleep mechanically.
 * Since it's a scarce resource, it's advised that the WakeLock is released as soon as possible.
 * Use {@link CpuWakeLock#acquireFor(long)} to acquire the lock for a given amount of time.
 */
public class CpuWakeLock {

	public Context context;
	public PowerManager.WakeLock wakeLock;
	public Timer releaseTimer;
	public TimerTask releaseTask;

	public CpuWakeLock(Context context) {
		this.context = context;
	}

	/**
	 * Only the task currently stored may release the lock; a task from a timer that
	 * scheduleRelease already replaced is ignored.
	 */
	public final synchronized void onReleaseTimerFired(TimerTask task) {
		if (task == this.releaseTask) {
			Logger.ErrorLogger.verbose("CpuWakeLock relase timer launched");
			clearTimer();
			releaseWakeLock();
		}
	}
	
	/**
	 * Not synchronized itself; call it only from the synchronized methods that already hold this
	 * object's lock.
	 */
	public final void clearTimer() {
		releaseTimer = null;
		releaseTask = null;
	}
	
	public final synchronized void cancelReleaseTimer() {
		Logger.ErrorLogger.verbose("CpuWakeLock cancelling relase timer");
		if (releaseTimer != null) {
			try {
				releaseTimer.cancel();
				Logger.ErrorLogger.info("CpuWakeLock relase timer cancelled");
			} catch (Exception e) {
				Logger.ErrorLogger.warn("CpuWakeLock relase timer cancel error: " + e);
			}
			clearTimer();
		} else {
			Logger.ErrorLogger.verbose("CpuWakeLock no relase timer scheduled");
		}
	}
	
	public final synchronized void scheduleRelease(long timeout) {
		// Cancelling first leaves at most one pending release, so the newest timeout wins:
		// acquireFor(5000) then acquireFor(2000) one second later releases at about 3000 ms.
		cancelReleaseTimer();

		Logger.ErrorLogger.verbose("CpuWakeLock scheduling relase timer...");

		releaseTimer = new Timer();
		releaseTask = new TimerTask() {
			@Override
			public void run() {
				onReleaseTimerFired(this);
			}
		};
		
		try {
			// Timer.schedule rejects a negative delay; the timer is then cleared and the lock
			// stays held until releaseWakeLock is called.
			releaseTimer.schedule(releaseTask, timeout);
			Logger.ErrorLogger.info(String.format("CpuWakeLock relase timer scheduled for %d ms", 
					timeout));
		} catch (Exception e) {
			Logger.ErrorLogger.warn("CpuWakeLock release timer schedule error: " + e);
			clearTimer();
		}
	}

	public final void initWakeLock() {
		if (wakeLock == null) {
			Logger.ErrorLogger.verbose("CpuWakeLock initializing");
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// Created once and reused until releaseWakeLock drops it, after which the next acquire
			// creates a new one.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExampleVoip");
		}
	}
	
	/**
	 * Releases the CPU wake lock; if the lock reference counter
	 * is greater than 1 (see {@link PowerManager.WakeLock#setReferenceCounted(boolean)}) this
	 * method releases the lock until all references are released.
	 */
	public synchronized void releaseWakeLock() {
		Logger.ErrorLogger.verbose("CpuWakeLock: releasing wake lock until ref count is zero");
		if (wakeLock != null) {
			try {
				// Each acquireFor adds one reference, so releasing until isHeld is false undoes
				// all of them at once.
				while (wakeLock.isHeld()) {
					wakeLock.release();
				}
				Logger.ErrorLogger.debug("CpuWakeLock: wake lock released");
			} catch (Exception e) {
				Logger.ErrorLogger.warn("CpuWakeLock error releasing wake lock: " + e);
			}
			if (!wakeLock.isHeld()) {
				wakeLock = null;
			}
			cancelReleaseTimer();
		} else {
			Logger.ErrorLogger.verbose("CpuWakeLock: no wake lock");
		}
	}
	
	/**
	 * Acquires, increasing the reference count and/or reschedules
	 * the timeout to {@code timeout} milliseconds.
	 * Use this method to ensure the device won't go to sleep for 
	 * a certain amount of time.
	 *
	 * @param timeout the timeout expressed in milliseconds
	 */
	public synchronized void acquireFor(long timeout) {
		Logger.ErrorLogger.verbose(String.format("CpuWakeLock acquiring for %d ms...", 
				timeout));

		try {
			initWakeLock();
			wakeLock.acquire();
			Logger.ErrorLogger.info("CpuWakeLock acquired");
			scheduleRelease(timeout);
		} catch (Exception e) {
			Logger.ErrorLogger.warn("CpuWakeLock error acquiring wake lock: " + e);
		}
	}
}
