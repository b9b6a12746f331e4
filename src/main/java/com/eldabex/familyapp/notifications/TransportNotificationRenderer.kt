/*
 * Builds transport notifications and posts a test bus-approach one. build chooses the channel and
 * the alert behaviour from the message type. test reuses build with a fixed type under a fixed id,
 * so a new test replaces the previous one.
 */
package com.eldabex.familyapp.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.eldabex.familyapp.R

object TransportNotificationRenderer {
    private const val TEST_NOTIFICATION_ID = -700_005

    fun build(
        context: Context,
        type: String?,
        title: String,
        body: String,
        intent: PendingIntent? = null,
    ): Notification {
        val urgent = isBusApproachNotificationType(type)
        return NotificationCompat.Builder(context, transportNotificationChannel(type))
            .setSmallIcon(R.drawable.app_icon_monochrome)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(intent)
            .apply {
                // Urgent types play the bundled raw sound and vibrate. setOnlyAlertOnce stops
                // updates posted under the same id from alerting again.
                if (urgent) {
                    setSound(GuardianPushRegistration.busApproachSound(context))
                    setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    setOnlyAlertOnce(true)
                } else {
                    // Other types get only the default sound.
                    setDefaults(NotificationCompat.DEFAULT_SOUND)
                }
            }
            .build()
    }

    fun test(context: Context, title: String, body: String): Boolean {
        // Without notification permission nothing is posted and the caller gets false.
        if (!canPostNotifications(context)) {
            return false
        }
        return try {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return false
            manager
                .apply { cancel(TEST_NOTIFICATION_ID) }
                .notify(
                    TEST_NOTIFICATION_ID,
                    build(context, "bus_approach", title, body),
                )
            true
        } catch (exception: SecurityException) {
            false
        }
    }
}
