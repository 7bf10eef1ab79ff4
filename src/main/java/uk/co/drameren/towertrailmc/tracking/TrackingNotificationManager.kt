/*
 * Shows or removes the ongoing tracking status notification so that it mirrors a TrackingStatus.
 * TrackingController calls sync after each status change. The notification is cancelled unless
 * tracking is expected on, the indicator is enabled and notification permission is recorded.
 * Otherwise sync ensures the channel exists and posts a low-priority notification whose text comes
 * from the status health and whose Stop action broadcasts to TrackingNotificationActionReceiver.
 * Posting again with the same ID replaces the earlier notification.
 */
package uk.co.drameren.towertrailmc.tracking

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object TrackingNotificationManager {
    private const val CHANNEL_ID = "activity_tracking_status"
    private const val NOTIFICATION_ID = 4107

    fun sync(context: Context, status: TrackingStatus) {
        val notificationManager = NotificationManagerCompat.from(context)
        if (!status.expectedOn || !status.notificationIndicatorEnabled || !status.permissions.notificationsGranted) {
            notificationManager.cancel(NOTIFICATION_ID)
            return
        }

        // Creating a channel that already exists only updates its name and description, so calling
        // this on every sync adds no duplicates.
        createChannel(context)
        // Null when the package has no launch activity; the notification then has no tap action.
        val openAppIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.let { intent ->
                PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
        // Immutable, because the receiver reads only the action, which is fixed here.
        val stopIntent = PendingIntent.getBroadcast(
            context,
            1,
            Intent(context, TrackingNotificationActionReceiver::class.java)
                .setAction(TrackingNotificationActionReceiver.ACTION_STOP_TRACKING),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Text follows the health precedence order, so for example a REGISTERING status shows the
        // limited-evidence message.
        val message = when (status.health) {
            TrackingHealth.OFF -> "Tracking is off"
            TrackingHealth.FAILED -> "Tracking needs setup"
            TrackingHealth.PARTIAL -> "Tracking is on with limited endpoint evidence"
            TrackingHealth.FULL -> "Tracking is on and fully configured"
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
            .setContentTitle("TowerTrail MC tracking")
            .setContentText(message)
            .setContentIntent(openAppIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(0, "Stop", stopIntent)
            .build()

        // Checks the live permission rather than the recorded one, because notify needs the
        // permission at call time.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            try {
                notificationManager.notify(NOTIFICATION_ID, notification)
            } catch (_: SecurityException) {
                // Permission state can change between the check and the notification call.
            }
        }
    }

    private fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Activity tracking status",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Optional ongoing indication that TowerTrail tracking is enabled."
            setShowBadge(false)
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
