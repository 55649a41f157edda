/*
 * Alarm-started service that refreshes locally cached lookup data on a worker thread, then stops
 * itself. The data covers article category maps, country code maps, consulting system messages and
 * room categories.
 */
package com.priviza.core.services;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.priviza.core.utilities.MappingManager;

public class SyncMappingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Do NOT bind :}");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            // With 10,485,760 bytes or less free, all four updates are skipped and the service
            // simply stops.
            if (Environment.getDataDirectory().getUsableSpace() > 10 * 1024 * 1024) { // 10M
                MappingManager mappingManager = new MappingManager(SyncMappingService.this);
                mappingManager.updateArticleCategoriesMapData();
                mappingManager.cacheCountryCodesMaps();
                mappingManager.updateBeautyConsultingSystemMessages();
                mappingManager.updateTalkingRoomCategories();
            }
            stopSelf(startId);
        }).start();
        return Service.START_NOT_STICKY;
    }
}
