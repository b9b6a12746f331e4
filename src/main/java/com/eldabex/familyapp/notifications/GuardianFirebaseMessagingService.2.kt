package com.eldabex.familyapp.notifications

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.RemoteMessage

// Identity of a push: its notification id, else its event fields, else the message id
// or a fallback built from type, student, run and send time.
internal fun notificationIdentity(data: Map<String, String>, messageId: String?, sentTime: Long): String {
    // A blank notificationId is skipped, so it falls through to the event or message-id identity.
    data["notificationId"]?.takeIf { it.isNotBlank() }?.let { return "notification|$it" }
    // The eventId form ignores messageId, so redeliveries of one event share an identity;
    // studentId wins over student_id even when empty.
    data["eventId"]?.let { eventId ->
        return listOf(
            data["tenantId"].orEmpty(),
            data["studentId"] ?: data["student_id"].orEmpty(),
            data["transportRunId"].orEmpty(),
            data["direction"].orEmpty(),
            eventId,
        ).joinToString("|")
    }

    // Example fallback with no messageId: type "a", studentId "s", no run, sentTime 5 gives
    // "a|s||5".
    return messageId ?: listOf(
        data["type"].orEmpty(),
        data["studentId"] ?: data["student_id"].orEmpty(),
        data["transportRunId"].orEmpty(),
        sentTime.toString(),
    ).joinToString("|")
}

internal fun RemoteMessage.notificationIdentity(): String =
    notificationIdentity(data, messageId, sentTime)

/**
 * Every listed field must be non-blank and direction must be toschool or fromschool, ignoring case
 * and surrounding spaces.
 */
internal fun Map<String, String>.hasCompleteApproachContract(): Boolean =
    listOf(
        "eventId",
        "tenantId",
        "studentId",
        "transportRunId",
    ).all { !this[it].isNullOrBlank() } && isSupportedBusApproachDirection(this["direction"])

/**
 * delayMinutes must parse as an Int of zero or more; "abc" or "-1" fail.
 */
internal fun Map<String, String>.hasCompleteDelayContract(): Boolean =
    !this["notificationId"].isNullOrBlank() &&
        !this["transportRunId"].isNullOrBlank() &&
        !this["occurredAtUtc"].isNullOrBlank() &&
        this["delayMinutes"]?.toIntOrNull()?.let { it >= 0 } == true

internal fun RemoteMessage.hasCompleteApproachContract(): Boolean =
    data.hasCompleteApproachContract()

internal fun RemoteMessage.hasCompleteDelayContract(): Boolean =
    data.hasCompleteDelayContract()

internal fun isBusApproachNotificationType(type: String?): Boolean =
    when (type?.trim()?.lowercase()) {
        "bus_approaching",
        "bus_approach",
        "bus_approach_notification",
        -> true
        else -> false
    }

internal fun isSupportedBusApproachDirection(direction: String?): Boolean =
    when (direction?.trim()?.lowercase()) {
        "toschool",
        "fromschool",
        -> true
        else -> false
    }

/**
 * Only approach types get the urgent channel; null or unknown types use student_transport.
 */
internal fun transportNotificationChannel(type: String?): String =
    if (isBusApproachNotificationType(type)) {
        "bus_approach_alerts_v4"
    } else {
        "student_transport"
    }

/**
 * Below Android 13 no runtime permission exists, but the app-level notification switch is still
 * checked.
 */
internal fun canPostNotifications(context: Context): Boolean =
    (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) &&
        NotificationManagerCompat.from(context).areNotificationsEnabled()
