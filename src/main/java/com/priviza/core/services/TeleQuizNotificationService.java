/*
 * On each alarm, decides whether to show the daily quiz reminder and, if so, posts it. A chain of
 * checks returns early: the intro must have been seen, the user must not be a doctor, the local
 * hour must be 7 to 22, no dismissal may fall within a day before the next 10:00, and a quiz must
 * be available. Tapping the notification opens the splash screen, and dismissing it notifies
 * NotificationDismissedReceiver.
 */
package com.priviza.core.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;

import java.util.Calendar;
import java.util.Locale;

public class TeleQuizNotificationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Do NOT bind -_-");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All the work below is done within this call, so the service ends once it returns.
        stopSelf(startId);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if(!preferences.getBoolean("IntroducedTeddy",false)) {
            return Service.START_NOT_STICKY;
        }

        AccountManager accountManager = new AccountManager(this);

        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

        // Allowed hours run from 07:00 to 22:59, so a run at 23:15 or at 06:40 returns without
        // posting.
        if(accountManager.getAccountType() == Codes.ACCOUNT_TYPE_DOCTOR || currentHour < 7 || currentHour >= 23)
            return Service.START_NOT_STICKY;

        // notifToday is today's 10:00:00, or tomorrow's if that has already passed
        Calendar notifToday = Calendar.getInstance();
        notifToday.set(Calendar.HOUR_OF_DAY, 0);
        notifToday.set(Calendar.MINUTE,0);
        notifToday.set(Calendar.SECOND, 0);
        notifToday.set(Calendar.MILLISECOND,0);
        notifToday.add(Calendar.HOUR_OF_DAY, 10);
        if(notifToday.getTimeInMillis() - System.currentTimeMillis() < 0)
            notifToday.add(Calendar.DATE,1);
        long lastTeleQuizNotificationDismiss = preferences.getLong("LastTeleQuizNotificationDismiss",0);
        // Skips when the last dismissal lies less than 24 hours before the target. If the user
        // dismissed at 11:00 yesterday and the run is at 08:00, the target is 10:00 today and the
        // gap is 23 hours, so nothing is shown. A run at 12:00 targets 10:00 tomorrow, a 47-hour
        // gap, so the reminder shows. With no dismissal stored the value is 0, and the check
        // passes.
        if(notifToday.getTimeInMillis() - lastTeleQuizNotificationDismiss < AlarmManager.INTERVAL_DAY){
            return Service.START_NOT_STICKY;
        }

        if(!AccountManager.getInstance(TeleQuizNotificationService.this).isQuizAvailable())
            return Service.START_NOT_STICKY;

        Intent notifyIntent = new Intent(this, SplashScreenActivity.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_CANCEL_CURRENT discards any earlier tap intent, and FLAG_ONE_SHOT lets this one be
        // used only once.
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                        this, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT
                );



        Intent dismissIntent = new Intent(this,NotificationDismissedReceiver.class);
        dismissIntent.putExtra("NotificationID",Codes.NOTIFICATION_ID_NEW_TELE_QUIZ);
        // Extras do not make PendingIntents distinct, so a dismiss intent for this receiver is set
        // apart only by its request code, here 1000002. The extra is what the receiver branches
        // on.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),1000002,dismissIntent,0);

        // build the notification
        android.app.Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.priviza_beauty_notification_icon)
                .setContentTitle("TeleQuiz!")
                .setContentText(this.getString(R.string.new_quizzes_are_available))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(notifyPendingIntent)
                .setLights(Color.GREEN,100,1000)
                .setVibrate(new long[] {0, 200, 200, 200, 200 })
                .setPriority(android.app.Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setDeleteIntent(dismissPendingIntent)
                .build();

        // Posting again under the same ID replaces the shown reminder, and this flag stops the
        // replacement from sounding, vibrating or flashing again.
        notification.flags |= android.app.Notification.FLAG_ONLY_ALERT_ONCE;

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(Codes.NOTIFICATION_ID_NEW_TELE_QUIZ,notification);

        return Service.START_NOT_STICKY;
    }

    @Override
    protected void attachBaseContext(Context base) {
        String languageCode = AppConfiguration.getLanguageCode(base);
        if(languageCode == null)
            languageCode = AppConfiguration.getDefaultLanguageCode();
        Locale locale = new Locale(languageCode);

        Context context = ContextWrapper.wrap(base, locale);
        super.attachBaseContext(context);
    }
}
