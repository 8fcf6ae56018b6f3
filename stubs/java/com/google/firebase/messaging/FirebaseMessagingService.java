/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no registry
 * here serves. Written from the app's calls only. A plain android.app.Service with the two callbacks
 * the app overrides; whoever plays the push host (a run or a test) calls them directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** A message arrived; overridden by the app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The registration token changed; overridden by the app. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
