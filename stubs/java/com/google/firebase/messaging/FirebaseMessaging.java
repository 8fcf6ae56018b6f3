/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no registry
 * here serves. Written from the app's calls only. There is no push server: this stand-in issues the
 * device's registration token itself, a random URL-safe string made once per process and kept, and
 * answers getToken() with a play-services-tasks Task already completed with it. That Task is its own
 * (TokenTask): the one Tasks.forResult makes fails in getResult() on this classpath, which lacks
 * play-services-basement (com.google.android.gms.common.internal.Preconditions). Like the library's
 * tasks, it calls its listeners later on the main thread (or on the executor given).
 */
package com.google.firebase.messaging;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.concurrent.Executor;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token;

    private FirebaseMessaging() {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** A task already completed with this process's registration token. */
    public Task<String> getToken() {
        return new TokenTask(token);
    }

    /** A task that has succeeded with a result; failure listeners are never called. */
    private static final class TokenTask extends Task<String> {
        private final String result;

        TokenTask(String result) {
            this.result = result;
        }

        private static void onMainThread(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }

        @Override public boolean isComplete() { return true; }
        @Override public boolean isSuccessful() { return true; }
        @Override public boolean isCanceled() { return false; }
        @Override public String getResult() { return result; }
        @Override public <X extends Throwable> String getResult(Class<X> type) { return result; }
        @Override public Exception getException() { return null; }

        @Override
        public Task<String> addOnCompleteListener(OnCompleteListener<String> listener) {
            onMainThread(() -> listener.onComplete(this));
            return this;
        }

        @Override
        public Task<String> addOnSuccessListener(OnSuccessListener<? super String> listener) {
            onMainThread(() -> listener.onSuccess(result));
            return this;
        }

        @Override
        public Task<String> addOnSuccessListener(Executor executor, OnSuccessListener<? super String> listener) {
            executor.execute(() -> listener.onSuccess(result));
            return this;
        }

        @Override
        public Task<String> addOnSuccessListener(Activity activity, OnSuccessListener<? super String> listener) {
            return addOnSuccessListener(listener);
        }

        @Override public Task<String> addOnFailureListener(OnFailureListener listener) { return this; }
        @Override public Task<String> addOnFailureListener(Executor executor, OnFailureListener listener) { return this; }
        @Override public Task<String> addOnFailureListener(Activity activity, OnFailureListener listener) { return this; }
    }
}
