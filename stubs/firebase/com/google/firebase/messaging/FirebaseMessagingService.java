/*
 * Stand-in for Firebase's push delivery service, which needs Google's servers: a plain Service;
 * the host hands each message to onMessageReceived. Not Firebase's code.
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
