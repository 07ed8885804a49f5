package app.util3;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Calendar;

import common.util.log.Logger;
import unique.packagename.VippieApplication;

/**
 * Postpones a registration with an alarm, so that it can be scheduled
 * and eventually canceled.<br/>
 * In order to use this registration scheduler, call the scheduleRegistration method.
 * In case a registration request has to be canceled, call cancelRegistration method.<br/>
 */
public class RegistrationScheduler {

    /**
     * Intent action shared by the alarm broadcast and the receiver's filter, so both always match.
     */
    private static final String RECEIVER = "l.a.q0.o";

    public Context context;
    public AlarmManager alarmManager;
    public PendingIntent pendingIntent;
    public RegistrationCallback callback;

    public final RegistrationReceiver receiver = new RegistrationReceiver();

    public RegistrationScheduler(Context context)
    {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Resets all registration schedule fields.
     */
    public final void resetSchedule()
    {
        this.pendingIntent = null;
        this.receiver.unregisterReceiver();
    }

    /**
     * Sets the callback; a scheduled registration is performed only while a callback is set.
     */
    public synchronized void setCallback(RegistrationCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Schedules a registration with offset given in millis.
     */
    public synchronized void scheduleRegistration(long offsetMillis, boolean forceUnregister)
    {
        // Only one alarm at a time: further requests are ignored until resetSchedule clears
        // pendingIntent.
        if (this.pendingIntent == null)
        {
            try
            {
                String log = String.format("RegistrationScheduler scheduled registration after %d ms - forceUnregister:%b", offsetMillis, forceUnregister);
                Logger.ErrorLogger.info(log);

                Calendar triggerAt = Calendar.getInstance();
                triggerAt.add(Calendar.MILLISECOND, (int) offsetMillis);

                Intent i = new Intent(getReceiverAction());
                i.putExtra("force_unregister", forceUnregister);
                // FLAG_CANCEL_CURRENT replaces any earlier broadcast with the same action and
                // request code 1, so the new force_unregister extra is the one delivered.
                PendingIntent broadcast = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_CANCEL_CURRENT);

                // The receiver is registered before the alarm is set, so the broadcast always has
                // a listener.
                this.receiver.registerReceiver();
                this.alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt.getTimeInMillis(), broadcast);
                // Assigned last, so if any step above throws, pendingIntent stays null and a later
                // request is accepted.
                this.pendingIntent = broadcast;
            }
            catch (Exception e)
            {
                String log = "RegistrationScheduler register after error: " + e;
                Logger.ErrorLogger.error(log);

                // Undoes a receiver registration that may already have happened.
                this.resetSchedule();
            }
        }
        else
        {
            String log = "RegistrationScheduler register schedule request ignored - already scheduled";
            Logger.ErrorLogger.error(log);
        }
    }

    /**
     * Cancels a pending registration.
     */
    public synchronized void cancelRegistration()
    {
        if (this.pendingIntent != null)
        {
            try
            {
                this.alarmManager.cancel(this.pendingIntent);
            }
            catch (Exception e)
            {
                String log = "RegistrationScheduler registration timer cancel error: " + e;
                Logger.ErrorLogger.error(log);
            }

            // Runs even when the alarm cancel failed, so a new registration can be scheduled.
            this.resetSchedule();

            String log = "RegistrationScheduler registration timer cancelled";
            Logger.ErrorLogger.info(log);
        }
    }

    /**
     * Triggers registration request and resets the schedule.
     */
    public final synchronized void registerFromSchedule(boolean forceUnregister)
    {
        // Reset comes first, so pendingIntent is null and scheduleRegistration accepts new
        // requests again.
        this.resetSchedule();

        // The callback only gates the registration; nothing is called on it here.
        if(this.callback != null)
        {
            try
            {
                Logger.ErrorLogger.info("Register triggered by scheduled MSG_POSTPONED_REGISTER");
                VippieApplication.registerIfPossible(forceUnregister);
                // The CPU is kept awake for 10000 ms, which is 10 s.
                VippieApplication.localStorage.acquireFor(10000L);
            }
            catch (Exception e)
            {
                String log = "VippieApplication onRegisterRequest error: " + e;
                Logger.ErrorLogger.error(log);
            }
        }
    }

    /**
     * Returns receiver action.
     */
    public static String getReceiverAction()
    {
        return RECEIVER;
    }

    /**
     * Broadcast receiver that pushes the execution back to the registration schedule class,
     * when the schedule alarm occurs.
     */
    public class RegistrationReceiver extends BroadcastReceiver
    {

        /**
         * Registers the receiver.
         */
        public final void registerReceiver()
        {
            try
            {
                IntentFilter filter = new IntentFilter(getReceiverAction());
                // Registers the outer receiver field, which is this same instance.
                context.registerReceiver(receiver, filter);
            }
            catch (Exception e)
            {
                String log = "RegistrationScheduler registering receiver error: " + e;
                Logger.ErrorLogger.error(log);
            }
        }

        /**
         * Unregisters the receiver.
         */
        public final void unregisterReceiver()
        {
            try
            {
                // Unregistering a receiver that is not registered throws IllegalArgumentException;
                // it is caught and logged here.
                context.unregisterReceiver(receiver);
            }
            catch (Exception e)
            {
                String log = "RegistrationScheduler unregistering receiver error: " + e;
                Logger.ErrorLogger.error(log);
            }
        }

        /**
         * Refers the broadcast received execution to the registration schedule class.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast without the extra means no forced unregister.
            boolean forceUnregister = intent.getBooleanExtra("force_unregister", false);
            // Synchronized on the scheduler, so this waits for any schedule or cancel call in
            // progress.
            registerFromSchedule(forceUnregister);
        }
    }

    /**
     * Callback interface for the registration request.
     */
    public interface RegistrationCallback {
    }
}
