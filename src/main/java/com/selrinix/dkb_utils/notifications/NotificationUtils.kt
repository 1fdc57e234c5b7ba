/*
 * Registers three notification channels as soon as an instance is constructed, with each channel's
 * id and user-visible name taken from string resources. On Android O and later, every channel gets
 * lights, vibration, a green light color, private lockscreen visibility and high importance. On
 * older versions nothing is registered.
 */
package com.selrinix.dkb_utils.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import com.selrinix.dkb_utils.R

class NotificationUtils(private val ctx: Context) {
    /**
     * Creating the object is enough to register the channels, so it should be constructed before
     * any notification is posted on these ids.
     */
    init {
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val mNotificationManager: NotificationManager =
            ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // These resource reads run on every version, even when the version check below skips
        // channel creation.
        val secure3dId = ctx.getString(R.string.channel_id_3dsecure)
        val visaId = ctx.getString(R.string.channel_id_visactc)
        val scaId = ctx.getString(R.string.channel_id_sca)
        val secure3dName = ctx.getString(R.string.channel_name_3dsecure)
        val visaName = ctx.getString(R.string.channel_name_visactc)
        val scaName = ctx.getString(R.string.channel_name_sca)

        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel3dSecure = NotificationChannel(
                secure3dId,
                secure3dName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationChannel3dSecure.enableLights(true)
            notificationChannel3dSecure.enableVibration(true)
            notificationChannel3dSecure.lightColor = Color.GREEN
            // On a secure lock screen the notification is shown, but its content is hidden.
            notificationChannel3dSecure.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            // Raises the constructor's IMPORTANCE_DEFAULT to high before registration. Once a
            // channel exists, the app cannot change its importance afterwards.
            notificationChannel3dSecure.setImportance(NotificationManager.IMPORTANCE_HIGH)
            // Registering an id that already exists does not reset the user's settings for that
            // channel, so repeated construction keeps them.
            mNotificationManager.createNotificationChannel(notificationChannel3dSecure)

            // Same settings as the first channel, applied to the second id.
            val notificationChannelVisa =
                NotificationChannel(
                    visaId,
                    visaName,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            notificationChannelVisa.enableLights(true)
            notificationChannelVisa.enableVibration(true)
            notificationChannelVisa.lightColor = Color.GREEN
            notificationChannelVisa.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            notificationChannelVisa.setImportance(NotificationManager.IMPORTANCE_HIGH)
            mNotificationManager.createNotificationChannel(notificationChannelVisa)

            // The third channel repeats the same settings once more.
            val notificationChannel =
                NotificationChannel(scaId, scaName, NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(true)
            notificationChannel.lightColor = Color.GREEN
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH)
            mNotificationManager.createNotificationChannel(notificationChannel)
        }
    }

}
