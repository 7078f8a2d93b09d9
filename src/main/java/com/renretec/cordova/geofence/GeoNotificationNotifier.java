/*
 * Posts a geofence's notification through the system NotificationManager on the
 * "geofence_notifications" channel, then logs that it was shown. The channel is created on each
 * call from Android O on, before the notification is posted.
 */
package com.renretec.cordova.geofence;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Posts a geofence's notification.
 */
public class GeoNotificationNotifier {
    private static final String CHANNEL_ID = "geofence_notifications";
    private final Context context;
    private final NotificationManager notificationManager;

    public GeoNotificationNotifier(Context context) {
        this.context = context;
        this.notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notify(Notification notification, String transition, Logger logger) {
        // Channels exist only from API 26 (O). Creating one that already exists does not reset it,
        // so calling this each time is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Geofences", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The notification's id is the system id, so a second notification with the same id
        // replaces the first. Auto-cancel removes it when it is tapped.
        notificationManager.notify(notification.id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(notification.title)
                .setContentText(notification.text)
                .setAutoCancel(true)
                .build());
        logger.log(Log.DEBUG, "Notification " + notification.id + " shown on " + transition);
    }
}
