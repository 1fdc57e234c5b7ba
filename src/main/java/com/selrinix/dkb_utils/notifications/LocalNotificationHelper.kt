package com.selrinix.dkb_utils.notifications

import android.app.Activity
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.selrinix.dkb_utils.R

/**
 * pushes local notifications on a given channel
 */
object LocalNotificationHelper {

    private const val NOTIFICATION_TICKER = "Acme Mobile"

    /**
     * sends notification
     * @param context
     * @param channelId The channel id to use
     * @param title The notification title
     * @param message The notification message
     * @param intentClass The intent class to be triggered when user taps the notification
     */
    fun sendNotification(
        context: Context,
        channelId: String,
        title: String,
        message: String,
        intentClass: Class<*>
    ) {
        // Always posts with id 0, so each notification sent through this overload replaces the
        // previous one.
        sendNotification(context, channelId, title, message, Intent(context, intentClass), 0)
    }

    fun sendNotification(
        context: Context,
        channelId: String,
        title: String,
        message: String,
        intent: Intent,
        notificationId: Int
    ) {
        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // From Android O on, sound and priority come from the channel; these builder values only
        // apply on older versions.
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_dkb_push_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setTicker(NOTIFICATION_TICKER)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(getPendingIntent(context, intent))
        val notificationManager = NotificationManagerCompat.from(context)
        // Posting with an id already on screen replaces that notification.
        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * Builds a pending intent from the given intent. The pending intent can either be an Activity or a Service intent
     */
    private fun getPendingIntent(context: Context, intent: Intent): PendingIntent {
        // Mutates the caller's intent. If the target activity is already in the task, activities
        // above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // The intent must name an explicit component, or `!!` throws. Class.forName throws if that
        // class cannot be loaded.
        val intentClass = Class.forName(intent.component!!.className)
        return when {
            Activity::class.java.isAssignableFrom(intentClass) -> {
                // Request code 0 for every call means an equal intent reuses an existing
                // PendingIntent, with its extras replaced. FLAG_ONE_SHOT lets it fire once.
                PendingIntent.getActivity(
                    context,
                    0 /* request Code */,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            Service::class.java.isAssignableFrom(intentClass) -> {
                PendingIntent.getService(
                    context,
                    0 /* request Code */,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            else -> {
                // Only Activity and Service targets are accepted, so a BroadcastReceiver class
                // ends up here.
                throw IllegalArgumentException(intentClass.simpleName + " not supported as intentClass!")
            }
        }
    }
}
