package com.welteno.wictransapp.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import app.voyage.data.ApiConfig;
import app.voyage.data.SessionStore;
import app.voyage.client.network.RegistrationErrorListener;
import app.voyage.client.network.RegistrationRequest;
import app.voyage.client.network.RegistrationSuccessListener;
import com.android.volley.toolbox.Volley;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Stores new Firebase registration tokens and sends them to the server.
 */

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    /**
     * Handles new FCM registration tokens: it stores the token, registers it with the server and
     * broadcasts it locally.
     */
    public static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    // Called with a new registration token
    @Override
    public void onNewToken(String registrationId) {
        System.out.print("@@@--@@@token :");
        System.out.print(registrationId);
        System.out.print("--////");

        /** Save reg id to shared preference for later use */
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", 0);
        SharedPreferences.Editor editor = pref.edit();
        // Kept under "regId" in the "ah_firebase" prefs. commit() writes synchronously, so the
        // value is saved before the network request is queued.
        editor.putString("regId", registrationId);

        // Commit the changes
        editor.commit();
        Log.e(TAG, "sendRegistrationToServer: " + registrationId);

        SessionStore _session = new SessionStore();
        String url = ApiConfig.baseUrl;
        Context context = MyFirebaseInstanceIDService.this;
        // Creating an update request
        RegistrationRequest updateRequest = new RegistrationRequest(
                context // service context
                ,1 /* POST */,url// service url
                , new RegistrationSuccessListener(context) // success listener
                , new RegistrationErrorListener(context) // error listener
                , registrationId, _session);

        Volley.newRequestQueue(getApplicationContext()).add(updateRequest);

        // Local broadcast with the same token, for any in-app receiver registered on
        // "registrationComplete".
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", registrationId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

    }

}
