/*
 * Registers two notification channels, with ids and names from string resources, as a side effect
 * of construction. The constructor stores the context and its resources, then calls
 * createNotificationChannel. On Android 8 and later that method creates both channels with default
 * importance, lights, vibration, a green light and private lock-screen visibility; on older
 * versions it creates nothing.
 */
package de.dallalio.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;

import de.dallalio.portalapp.R;

public class NotificationUtils {

    private Context ctx;
    private Resources resources;

    public NotificationUtils(Context ctx) {
        this.ctx = ctx;
        this.resources = ctx.getResources();

        createNotificationChannel();
    }

    private void createNotificationChannel() {

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // The strings are read before the version check, so these lookups also run on versions
        // where no channel is created.
        String channelID3Secure = resources.getString(R.string.channel_id_3dsecure);
        String channelIDVisaCTC = resources.getString(R.string.channel_id_visactc);

        String channelName3Secure = resources.getString(R.string.channel_name_3dsecure);
        String channelNameVisaCTC = resources.getString(R.string.channel_name_visactc);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating a channel whose id already exists does not reset settings the user has
            // changed, so repeated construction keeps those changes.
            NotificationChannel channel3dSecure = new NotificationChannel(
                    channelID3Secure,
                    channelName3Secure,
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel3dSecure.enableLights(true);
            channel3dSecure.enableVibration(true);
            channel3dSecure.setLightColor(Color.GREEN);
            // VISIBILITY_PRIVATE shows the notification on a secure lock screen with its content
            // hidden.
            channel3dSecure.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(channel3dSecure);

            NotificationChannel channelVisaCTC = new NotificationChannel(
                    channelIDVisaCTC,
                    channelNameVisaCTC,
                    NotificationManager.IMPORTANCE_DEFAULT);

            channelVisaCTC.enableLights(true);
            channelVisaCTC.enableVibration(true);
            channelVisaCTC.setLightColor(Color.GREEN);
            channelVisaCTC.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(channelVisaCTC);
        }
    }
}
