/*
 * Receives the delayed alarm that ServiceAutoStarter schedules and runs its startOnBoot logic.
 */
package unique.packagename.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceAutoStarterHelper extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ServiceAutoStarter.startOnBoot(context);
	}
}
