/*
 * Builds the foreground notification for ScreenCastService, with one action that sends the service
 * a stop intent. On Android O and later, a low-importance channel is created and attached on each
 * call; creating an existing channel again leaves it as it is. Older versions have no channels and
 * skip that step.
 */
package com.teltetix.quattropod.screencast.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.teltetix.quattropod.R;
import com.teltetix.quattropod.screencast.ScreenCastService;

public class NotificationControl {

    private static final String NOTIFICATION_CHANNEL_ID = "ScreenCastChannelID";

    /**
     * The screen-cast service's foreground notification; its action stops the cast.
     */
    public static Notification buildNotificationControl(Context context) {
        Intent stopIntent = new Intent(context, ScreenCastService.class);
        stopIntent.setAction(ScreenCastService.ACTION_STOP_SCREENCAST_FROM_NOTIFICATION);
        // Newer Android releases require a mutability flag on PendingIntents, and FLAG_IMMUTABLE
        // keeps the stop intent fixed. Request code 0 with the same intent resolves to the same
        // PendingIntent on every call.
        PendingIntent stopPendingIntent = PendingIntent.getService(context, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);

        // The one-argument Builder works on every version; the channel is attached separately
        // below only where channels exist.
        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ani_screen_casting)
                .setContentTitle("Screen casting")
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop casting", stopPendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW shows the notification without sound.
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Screen casting", NotificationManager.IMPORTANCE_LOW));
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        return notificationBuilder.build();
    }
}
