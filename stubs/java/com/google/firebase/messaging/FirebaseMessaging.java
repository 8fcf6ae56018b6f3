/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no registry
 * here serves. Written from the app's calls only. There is no push server: this stand-in issues the
 * device's registration token itself, a random URL-safe string made once per process and kept, and
 * answers getToken() with a play-services-tasks Task already completed with it.
 */
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token;

    private FirebaseMessaging() {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        // FCM keeps its token across restarts; this one changes with each process.
        token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** A task already completed with this process's registration token. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
