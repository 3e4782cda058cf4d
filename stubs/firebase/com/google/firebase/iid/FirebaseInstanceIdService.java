/*
 * Stand-in for Firebase's token-refresh service (its 17.x artifacts are not served): a plain
 * Service; the host calls onTokenRefresh when the token changes. Not Firebase's code.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
