/*
 * Drives a repeating push-message check through broadcasts and AlarmManager. Boot-completed and
 * application-launched broadcasts schedule an alarm that fires at once, and that alarm sends the
 * requested action, which starts PushMessageService and records the check time. When the service
 * finishes it broadcasts the arrived action, and that schedules the next alarm one configured
 * interval later. The cycle continues until the disabled config flag is the string true.
 */
package com.calvinor.android.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class PushMessageController extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // Intents without an action are ignored, since every branch below matches on the action
        // string.
        if (action == null) {
            return;
        }
        
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            scheduleCheck(context, true);
        } else if (action.equals("com.calvinor.android.application.launched")) {
            scheduleCheck(context, true);
        } else if (action.equals("com.calvinor.android.pushmessage.requested")) {
            Intent serviceIntent = new Intent(context, PushMessageService.class);
            context.startService(serviceIntent);
            
            // Stores the wall-clock time of this request under push_message_latest_check_time, and
            // commit writes it synchronously.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("push_message_latest_check_time", System.currentTimeMillis());
            editor.commit();
        } else if (action.equals("com.calvinor.android.pushmessage.arrived")) {
            scheduleCheck(context, false);
        }
    }

    private static void scheduleCheck(Context context, boolean isFromSystemStart) {
        Application application = (Application) context.getApplicationContext();
        String disabled = application.getConfig("push_message_service_disabled", "false");
        // Only the exact config string true stops scheduling; any other value, including null,
        // lets it go ahead.
        if (disabled != null && disabled.equals("true")) {
            return;
        }
        
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.calvinor.android.pushmessage.requested");
        // The request code is the current time truncated to int, so each scheduling normally
        // creates a separate pending intent rather than updating an earlier one.
        PendingIntent operation = PendingIntent.getBroadcast(context
                .getApplicationContext(), (int) System.currentTimeMillis(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long triggerAt = computeCheckTime(context, isFromSystemStart);
        
        Log.v("vkit", "SCHECUAL push message in "+(triggerAt - System.currentTimeMillis())/(60*1000)+" mins");
        // RTC uses wall-clock time and does not wake the device, so a due alarm is delivered once
        // the device is awake.
        am.set(AlarmManager.RTC, triggerAt, operation);
    }

    private static long computeCheckTime(Context context, boolean isFromSystemStart) {
        Application application = (Application) context.getApplicationContext();
        String msAny = application.getConfig("push_message_service_interval", String.valueOf(180));
        int schedule = 180;
        
        try {
            // A non-numeric interval leaves schedule at the default of 180 minutes.
            schedule = Integer.parseInt(msAny);
        } catch (Exception ex) {
        }
        
        // Converts minutes to milliseconds: 180 gives 10,800,000 ms and 30 gives 1,800,000 ms.
        int millis = schedule * 60 * 1000;

        // Boot and launch pass true and get the current time, so the first check fires at once;
        // only the arrived path waits one full interval.
        return isFromSystemStart 
             ? System.currentTimeMillis() 
             : System.currentTimeMillis() + millis; 
    }

}
