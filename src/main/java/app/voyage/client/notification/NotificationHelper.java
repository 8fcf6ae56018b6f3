/*
 * Posts system notifications for push messages and tells whether the app has a foreground process.
 * showNotificationMessage builds each notification on one channel and one id, so a new message
 * replaces the one still showing; the timestamp is parsed for the shown time, and an optional
 * image is fetched on the calling thread before posting. isAppInBackground is static and
 * independent of the posting path.
 */
package app.voyage.client.notification;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.welteno.wictransapp.R;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Shows push messages as system notifications while the app is in the background.
 */
public class NotificationHelper {
    /**
     * Used both for the builder and for the channel created on Android 8 and later; the two must
     * match or the notification is not shown there.
     */
    public static final String CHANNEL_ID = "wictrans_push";
    /**
     * Every message is posted under this one id, so a newer notification replaces the previous
     * one.
     */
    public static final int NOTIFICATION_ID = 100;

    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * True when no process of this app is in the foreground.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may return null; then no foreground process is found and the
        // method reports background.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // A process counts only if it is in the foreground and its name equals the package
                // name, the default name of the app's main process; other processes of the app are
                // not matched.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && context.getPackageName().equals(process.processName)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Posts a notification with the title, message and time (yyyy-MM-dd HH:mm:ss, now when it
     * can't be read) that opens the intent; with an image URL, the picture is shown big, and the
     * plain text when it can't be had.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent, String imageUrl) {
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent and
        // creates a new one, so a tap opens this message's intent with its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(timeOf(timeStamp))
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The image is downloaded synchronously before posting; a null URL skips it and any
        // failure yields null, which falls back to the big-text style.
        Bitmap picture = imageUrl == null ? null : download(imageUrl);
        if (picture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(message));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; creating one again with the same id does not
        // reset settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private static long timeOf(String timeStamp) {
        try {
            // Parsed in the device's default time zone: "2026-12-12 08:30:00" gives that local
            // instant in milliseconds, while null or text it cannot parse throws and the current
            // time is used.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(timeStamp).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    private static Bitmap download(String imageUrl) {
        // try-with-resources closes the stream; decodeStream returns null when the bytes are not
        // an image, which also leads to the text style.
        try (InputStream input = new URL(imageUrl).openStream()) {
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            return null;
        }
    }
}
