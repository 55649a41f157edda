/*
 * Registers the app's repeating background jobs with the system alarm service each time the
 * broadcast arrives. The two sync services are scheduled on every call, and one flavor block adds
 * the article-cache and quiz-reminder alarms. Each setter wraps one service in a PendingIntent and
 * hands it to AlarmManager. An alarm set with an equal PendingIntent replaces the earlier one, so
 * a repeated broadcast reschedules the jobs rather than stacking them.
 */
package com.priviza.core.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmManagerReceiver extends BroadcastReceiver {
    long fiveMinutes = 5*60*1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        setSyncProfileDataAlarm(context);
        setSyncMappingAlarm(context);

        // Only the branch matching the app flavor identifier runs

        if("consultation".equals("pregnancy")){
        }
        if("magazine".equals("pregnancy")){
            setInventoryCheckerAlarm(context);
            setTeleQuizAlarm(context);
        }
        if("beauty".equals("pregnancy")){
            setInventoryCheckerAlarm(context);
            setTeleQuizAlarm(context);
        }
        // Each test compares two literals, so the result is fixed: of the four blocks only this
        // one is true, and each alarm below is set once.
        if("pregnancy".equals("pregnancy")){
            setInventoryCheckerAlarm(context);
            setTeleQuizAlarm(context);
        }
    }

    void setInventoryCheckerAlarm(Context context){
        Intent alarmIntent = new Intent(context, InventoryCheckerService.class);
        // All four alarms share request code 100, but each targets a different service class, so
        // each gets its own PendingIntent. FLAG_UPDATE_CURRENT keeps an existing one and refreshes
        // its extras.
        PendingIntent pendingIntent = PendingIntent.getService(context, 100, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Schedule the service to run repeatedly
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so a run that falls due during sleep waits until the
        // device wakes. The first run comes 30 seconds from now, then about every fifteen minutes.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 30*1000, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    void setSyncMappingAlarm(Context context){
        Intent alarmIntent = new Intent(context, SyncMappingService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 100, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Schedule the service to run repeatedly
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 30*1000, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    void setSyncProfileDataAlarm(Context context){
        Intent alarmIntent = new Intent(context, SyncProfileDataService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 100, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Schedule the service to run repeatedly
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 30*1000, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    void setTeleQuizAlarm(Context context){
        Intent alarmIntent = new Intent(context, TeleQuizNotificationService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 100, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Schedule the service to run daily from midnight
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // The start time is today's midnight, which has already passed, so the first run fires at
        // once and later runs follow daily near midnight. RTC_WAKEUP wakes the device for them.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,pendingIntent);
    }
}
