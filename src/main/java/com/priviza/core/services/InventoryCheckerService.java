/*
 * Alarm-started service that refreshes the article cache, then raises any pending-article
 * notification. It does this on its own thread and stops itself when done. Its context is wrapped
 * in the user's chosen language, so the strings it loads follow that setting.
 */
package com.priviza.core.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ArticleCacheManager;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.NotificationsManager;

import java.util.Locale;

public class InventoryCheckerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Do NOT bind -_-");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            // Caching needs more than 10 × 1024 × 1024 = 10,485,760 bytes free on the data
            // partition, but the notification step below runs either way.
            if (Environment.getDataDirectory().getUsableSpace() > 10 * 1024 * 1024) { // 10M
                // Cache the latest articles
                new ArticleCacheManager(InventoryCheckerService.this).cacheLatestArticles();
            }
            NotificationsManager.setNotificationForPendingArticles(InventoryCheckerService.this);
            // Passing startId stops the service only if no newer start request has arrived in the
            // meantime.
            stopSelf(startId);
        }).start();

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
