/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no registry
 * here serves. Written from the app's calls only. A RemoteMessage is read from a Bundle:
 * - "from": the sender (getFrom());
 * - "gcm.notification.body": the notification's text; getNotification() is null without it.
 *   Other "gcm.notification.*" keys (e.g. "gcm.notification.title") belong to the notification too;
 * - every other String entry is data (getData()).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final String KEY_FROM = "from";
    public static final String NOTIFICATION_PREFIX = "gcm.notification.";
    public static final String KEY_NOTIFICATION_BODY = NOTIFICATION_PREFIX + "body";

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    @SuppressWarnings("deprecation") // Bundle.get: any type, only Strings kept
    public RemoteMessage(Bundle bundle) {
        from = bundle.getString(KEY_FROM);
        String body = bundle.getString(KEY_NOTIFICATION_BODY);
        notification = body == null ? null : new Notification(body);
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Here keys like "google.*", "collapse_key" or other "gcm.*" stay in data, while FCM's
            // getData leaves them out.
            if (value instanceof String && !KEY_FROM.equals(key) && !key.startsWith(NOTIFICATION_PREFIX)) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return from;
    }

    /** The data entries (never null; empty when the message has none). */
    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    /** The notification part, or null when the message carries no notification body. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
