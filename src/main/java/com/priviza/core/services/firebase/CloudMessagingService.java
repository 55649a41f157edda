/*
 * Receives Firebase Cloud Messaging messages and turns each one into local side effects. The data
 * payload and the notification payload are handled independently, so one message can trigger both
 * paths. A "barData" entry is saved as a new BarNotifications row keyed by the current time in
 * milliseconds, and then the statically registered listener is told. A "notificationData" entry is
 * parsed as JSON and shown as a custom-layout notification, while a notification payload becomes a
 * plain notification that opens the splash screen.
 */
package com.priviza.core.services.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSON;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.priviza.R;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.premiumConsulting.ConsultingSessionActivity;
import com.priviza.core.services.NotificationDismissedReceiver;
import com.priviza.core.utilities.DatabaseManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CloudMessagingService extends FirebaseMessagingService {

    String TAG = "messaging_helper";

    /**
     * Every notification-payload alert is posted under this fixed id, so each new one replaces the
     * one still showing instead of stacking.
     */
    public static int BEAUTY_CONSULTING_NOTIFICATION_ID = 100000;

    /**
     * Only one listener is kept: setting a new one replaces it, and setting null stops the
     * callbacks.
     */
    static BarNotificationInterface barNotificationListener;

    public interface BarNotificationInterface {
        void onBarNotificationReceived();
    }

    public static void setBarNotificationListener(BarNotificationInterface receiver) {

        barNotificationListener = receiver;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.

        if (remoteMessage.getData().size() > 0) {

            if (remoteMessage.getData().containsKey("barData")) {

                SQLiteDatabase database = DatabaseManager.getInstance(CloudMessagingService.this).openDatabase();
                database.execSQL("INSERT INTO BarNotifications (ID, Data) VALUES (?, ?)", new Object[]{new Date().getTime(), remoteMessage.getData().get("barData")});
                DatabaseManager.getInstance(CloudMessagingService.this).closeDatabase();

                // The callback runs on the thread that delivered the message and is not posted to
                // the main thread. It comes only after the row is written and the database closed,
                // so a listener that reads BarNotifications sees the new row.
                if (barNotificationListener != null) barNotificationListener.onBarNotificationReceived();
            }

            if (remoteMessage.getData().containsKey("notificationData")) {

                String notificationData = remoteMessage.getData().get("notificationData");
                // The JSON object is read into a map, and only its "color" field is used below.
                // That field goes through string concatenation to Color.parseColor, so it must be
                // a color string such as "#FF8800".
                Map<String, Object> notificationFields = JSON.parseObject(notificationData, HashMap.class);

                Intent intent = new Intent(CloudMessagingService.this, NotificationDismissedReceiver.class);
                intent.putExtra("NotificationID", 100);

                // The dismiss broadcast and the notification both use 100, so each new custom
                // notification replaces the previous one along with its delete intent.
                PendingIntent dismissIntent = PendingIntent.getBroadcast(getApplicationContext(), 100, intent, 0);

                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);

                remoteViews.setInt(R.id.holder, "setBackgroundColor", Color.parseColor("" + notificationFields.get("color")));

                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The light blinks green, 100 ms on and 1000 ms off. The vibration pattern {0,
                // 200, 200, 200, 200} starts at once and buzzes twice for 200 ms with 200 ms gaps.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CloudMessagingService.this)
                        .setSmallIcon(R.drawable.nature_white)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.nature_colored))
                        .setContent(remoteViews)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setLights(Color.GREEN, 100, 1000)
                        .setVibrate(new long[]{0, 200, 200, 200, 200})
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setAutoCancel(true)

                        .setDeleteIntent(dismissIntent);

                Notification notification = mBuilder.build();
                // Set after build, so a replacement posted under the same id while the previous
                // one is still showing does not sound, vibrate or flash again.
                notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                notification.contentView = remoteViews;
                mNotifyMgr.notify(100, notification);
            }

        }

        if (remoteMessage.getNotification() != null) {

            // Consulting notifications are not shown while the consulting session is open
            if ("BeautyConsulting".equals(remoteMessage.getNotification().getTag()) && ConsultingSessionActivity.active) {
                return;
            }

            Intent intent = new Intent(CloudMessagingService.this, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_CANCEL_CURRENT drops the pending intent of any earlier
            // alert, and FLAG_ONE_SHOT lets this one fire only once. CLEAR_TOP brings an existing
            // splash screen to the top of its task by removing the activities above it.
            PendingIntent pendingIntent = PendingIntent.getActivity(CloudMessagingService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(CloudMessagingService.this)
                    .setSmallIcon(R.drawable.priviza_beauty_notification_icon)
                    .setContentTitle(remoteMessage.getNotification().getTitle())
                    .setContentText(remoteMessage.getNotification().getBody())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent)
                    .setLights(Color.YELLOW, 100, 1000)
                    .setVibrate(new long[]{0, 200, 200, 200, 200})
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(BEAUTY_CONSULTING_NOTIFICATION_ID, notificationBuilder.build());
        }
    }
}
