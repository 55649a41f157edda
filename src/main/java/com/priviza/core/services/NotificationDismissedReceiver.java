/*
 * Handles the delete intent of app notifications and tells them apart by the NotificationID extra.
 * Dismissing the new-article notification marks every cached article as read. Dismissing the quiz
 * notification stores the current time, which TeleQuizNotificationService reads to hold back its
 * next reminder. Any other ID is ignored.
 */
package com.priviza.core.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.priviza.core.Codes;
import com.priviza.core.utilities.ArticleCacheManager;

public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getExtras().getInt("NotificationID");

        if (notificationId == Codes.NOTIFICATION_ID_NEW_ARTICLE) {
            new ArticleCacheManager(context).setAllArticlesRead();
            return; // if it's article we don't need the lower code
        }

        if (notificationId == Codes.NOTIFICATION_ID_NEW_TELE_QUIZ){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putLong("LastTeleQuizNotificationDismiss", System.currentTimeMillis()).apply();
        }

    }
}
