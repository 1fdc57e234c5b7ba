/*
 * Posts a high-priority notification on a fixed channel that opens MainActivity when tapped and
 * then dismisses itself. sendNotification uses the given description as both short and expanded
 * text, and getPendingIntent supplies the tap action.
 */
package de.dallalio.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import de.dallalio.MainActivity;
import de.dallalio.portalapp.R;

public class LocalNotificationHelper {

    private static final String CHANNEL_ID_3DSECURE = "de.dallalio.3dSecure.Channel_ID";
    private static final String DEFAULT_NOTIFICATION_TITLE = "Bestätigen Sie Ihren Online-Einkauf";


    private LocalNotificationHelper(){}


    public static void sendNotification(Context context, String description, String debugLabelText){

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // On Android 8 and later the notification appears only if a channel with this id has
            // been created; BigTextStyle lets long descriptions show in full, and debugLabelText
            // goes only to the ticker.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_3DSECURE)
                    .setSmallIcon(R.drawable.ic_dkb_push_notification)
                    .setContentTitle(DEFAULT_NOTIFICATION_TITLE)
                    .setContentText(description)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                    .setTicker(debugLabelText)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(getPendingIntent(context));

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Fixed id 0: each call replaces the previous notification instead of adding another.
            notificationManager.notify(0, builder.build());

    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets the intent fire once; CLEAR_TOP finishes activities above an existing
        // MainActivity instead of stacking a new one.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
    }


}
