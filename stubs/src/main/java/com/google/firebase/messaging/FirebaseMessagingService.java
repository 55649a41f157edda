/*
 * Stand-in for Firebase Cloud Messaging's service base class, which is not served to this build. No
 * push service delivers messages here; whoever holds a RemoteMessage hands it to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
