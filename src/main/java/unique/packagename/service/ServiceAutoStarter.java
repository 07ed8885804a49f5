/*
 * Starts the app's background work after a broadcast, in two steps. onReceive sets a wake-up alarm
 * three seconds ahead, and that alarm broadcasts to ServiceAutoStarterHelper, which calls
 * startOnBoot. startOnBoot starts SIP registration only when the auto-start setting is on,
 * registration is possible and an earlier registration was recorded. In every other case it starts
 * NotificationService instead.
 */
package unique.packagename.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import common.util.log.Logger;

import app.notification.NotificationService;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class ServiceAutoStarter extends BroadcastReceiver
{
	public static void startOnBoot(Context context)
	{
		Logger.ErrorLogger.info("ServiceAutoStarter.onReceive()");
		
		// Both conditions must hold to reach the registration path; if either fails, the else
		// branch only starts NotificationService.
		if (((SettingsManagerImpl) VippieApplication.getSettingsProvider()).isServiceAutoStart() && VippieApplication.isRegisterPossible())
		{
			boolean autoRegisterPossible = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).wasRegistered();
			Logger.ErrorLogger.debug(String.format("autoRegisterPossible: %b", autoRegisterPossible));
			if(!autoRegisterPossible)
			{
				NotificationService.start(context);
				Logger.ErrorLogger.info("ServiceAutoStarter - Service service start skipped");
			}
			else 
			{
				//register
				Logger.ErrorLogger.info("Register triggered after phone boot");
				//set application to running state
				VippieApplication.setAppRunning(true);
				VippieApplication.registerSip();
			}
		}
		else
		{
			NotificationService.start(context);
			Logger.ErrorLogger.info("ServiceAutoStarter - Service service start skipped");
		}
	}
	
	public void scheduleStartDialer(Context context)
	{
		Intent intent = new Intent("com.netlive.pbx.startDialer");
		intent.setClass(context, ServiceAutoStarterHelper.class);
		// The same action, target class and request code 0 match any earlier PendingIntent, so a
		// new alarm replaces a still-pending one instead of adding a second.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		int sec = 3;						// sec
		// The delay is converted to milliseconds: now plus 3 × 1000 = 3000 ms. RTC_WAKEUP wakes
		// the device at that wall-clock time.
		long start = System.currentTimeMillis() + sec*1000;
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC_WAKEUP, start, pi);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		scheduleStartDialer(context);
	}
}
