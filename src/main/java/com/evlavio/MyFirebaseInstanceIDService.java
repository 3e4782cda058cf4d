/*
 * Reacts to a refreshed Firebase instance ID token by sending it to the backend for the agency
 * saved in the default shared preferences. The request goes through HttpClient.updateToken as a
 * PATCH, and its outcome is ignored because every listener callback is empty.
 */
package com.evlavio;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.evlavio.io.HttpClient;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String LOGTAG = "android-fcm";
    private SharedPreferences mSharedPreferences;

    @Override
    public void onTokenRefresh() {

        //Obtenemos el token
        @SuppressWarnings("deprecation")
        String token = FirebaseInstanceId.getInstance().getToken();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Log.d(LOGTAG, "Token actualizado: " + token);

        //Si hay una agencia guardada, actualizamos el token en el servidor
        String agencyId = mSharedPreferences.getString(PreferenceKeys.AGENCY_ID, null);
        // Nothing is sent while no agency ID is stored under PreferenceKeys.AGENCY_ID or while the
        // token is still null, and this method schedules no later attempt.
        if (agencyId != null && token != null)
            try {
                // shouldAbort returns false, so HttpClient does deliver its start, success and
                // failure callbacks, but each one does nothing.
                new HttpClient(new HttpClient.HttpClientListener() {
                    @Override
                    public boolean shouldAbort() {
                        return false;
                    }

                    @Override
                    public void requestDidStart() {

                    }

                    @Override
                    public void requestDidFinishOK(String data) {

                    }

                    @Override
                    public void requestDidFailed(String error) {

                    }
                }).updateToken(agencyId, token);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
}
