/*
 * Keeps the running Application in a static field once onCreate runs, for code that has no Context
 * of its own, and offers an online check based on the active network.
 */
package com.evlavio;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppContext extends Application {

    /**
     * Null until onCreate assigns it, so getInstance returns null before the application is
     * created.
     */
    private static AppContext sInstance;

    /**
     * The running application, set when it is created
     */
    public static AppContext getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /**
     * Tells whether there is a connected network
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null here, and the method then returns false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
