package com.priviza.core.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.services.NotificationDismissedReceiver;

import java.util.Calendar;
import java.util.List;

public class NotificationsManager
{
   public static void setNotificationForPendingArticles(Context context)
   {
      //Try and show system push notification
      if (AppConfiguration.getHealthyLifeNotificationPermission(context))
      {
         AccountManager accountManager = new AccountManager(context);
         Calendar calendar = Calendar.getInstance();
         int hour = calendar.get(Calendar.HOUR_OF_DAY);

         //We don't push anything to guest account (type 2) or not in 7am to 11pm time.
         if (accountManager.getAccountType() != 2 && hour >= 7 && hour < 23)
         {
            ArticleCacheManager manager = new ArticleCacheManager(context);
            List<Data> articles = manager.getLatestUnreadArticles(15);
            if (articles.size() != 0)
            {
                  Intent dismissedNotification = new Intent(context, NotificationDismissedReceiver.class);
                  dismissedNotification.putExtra("NotificationID", Codes.NOTIFICATION_ID_NEW_ARTICLE);
                  PendingIntent notificationDeleteIntent = PendingIntent.getBroadcast(context.getApplicationContext(), Codes.NOTIFICATION_ID_NEW_ARTICLE, dismissedNotification, 0);

                  NotificationManager notificationManager= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                  NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                      .setSmallIcon(R.drawable.nature_white)
                      .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.nature_colored))
                      .setColor(Color.parseColor("#5ba633"))
                      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                      .setLights(Color.GREEN, 100, 1000)
                      .setVibrate(new long[]{0,200,200,200,200})
                      .setPriority(Notification.PRIORITY_HIGH)
                      .setAutoCancel(true)
                      .setDeleteIntent(notificationDeleteIntent);


                  NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
                  Intent articleIntent = new Intent(context, SplashScreenActivity.class);
                  articleIntent.putExtra("ArticleNotificationIntent",true);
                  PendingIntent resultPendingIntent = PendingIntent.getActivity(context,0,articleIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                  String title = "";
                  if (articles.size() == 1)
                  {
                     title += context.getString(R.string.One) + " ";
                     title += context.getString(R.string.NewContentArrived);
                     bigTextStyle.bigText("\n" + articles.get(0).articleTitle + "\n");

                     builder
                         .setContentTitle(title)
                         .setContentText(context.getString(R.string.touch_here_to_read))
                         .setContentIntent(resultPendingIntent)
                         .setStyle(bigTextStyle);
                     Notification notification = builder.build();
                     notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                     notificationManager.notify(Codes.NOTIFICATION_ID_NEW_ARTICLE,notification);
                  }
                  if (articles.size() > 1)
                  {
                     switch (articles.size())
                     {
                        case 2:
                           title += context.getString(R.string.Two) + " ";
                           bigTextStyle.bigText(articles.get(0).articleTitle + "\n" + articles.get(1).articleTitle);
                           break;
                        case 3:
                           title += context.getString(R.string.Three) + " ";
                           bigTextStyle.bigText(articles.get(0).articleTitle + "\n" + articles.get(1).articleTitle + "\n" + articles.get(2).articleTitle);
                           break;
                        case 4:
                           title += context.getString(R.string.Four) + " ";
                           bigTextStyle.bigText(
                               articles.get(0).articleTitle
                                   + "\n"
                                   + articles.get(1).articleTitle
                                   + "\n"
                                   + articles.get(2).articleTitle
                                   + "\n"
                                   + articles.get(3).articleTitle
                           );
                           break;
                        default:
                           title += context.getString(R.string.many) + " ";
                           bigTextStyle.bigText
                               (
                                   articles.get(0).articleTitle
                                       + "\n"
                                       + articles.get(1).articleTitle
                                       + "\n"
                                       + articles.get(2).articleTitle
                                       + "\n"
                                       + articles.get(3).articleTitle
                                       + "\n"
                                       + articles.get(4).articleTitle
                                       + "\n"
                                       + "..."
                                       + "\n\n"
                                       + context.getString(R.string.touch_here_to_read)
                               );
                           break;
                     }
                     title += context.getString(R.string.new_contents_arrived);

                     builder
                         .setContentTitle(title)
                         .setContentText(context.getString(R.string.touch_here_to_read))
                         .setContentIntent(resultPendingIntent)
                         .setStyle(bigTextStyle);
                     Notification notification = builder.build();
                     notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                     notificationManager.notify(Codes.NOTIFICATION_ID_NEW_ARTICLE,notification);
                  }
               articles.clear();
            }
         }
      }
   }
}
