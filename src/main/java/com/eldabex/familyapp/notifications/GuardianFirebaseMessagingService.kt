/*
 * Receives Firebase pushes for guardians and turns them into system notifications.
 * onMessageReceived normalizes the type and drops bus-approach and delay pushes whose data fields
 * are incomplete. It then takes the title and body from the notification payload, the data map or
 * Arabic defaults, checks that notifications may be posted, and for approach and delay pushes asks
 * the shared event gate whether the event is new. The notification id and the PendingIntent
 * request code both come from the event identity, so a repeated event replaces its earlier
 * notification. The top-level helpers define the identity, the data contracts, the type and
 * direction checks and the channel choice.
 */
package com.eldabex.familyapp.notifications

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.eldabex.familyapp.MainActivity
import com.eldabex.familyapp.guardianPushDeepLink
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Locale

class GuardianFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * New registration tokens go straight to GuardianPushRegistration, which also supplies the
     * event gate used below.
     */
    override fun onNewToken(token: String) {
        GuardianPushRegistration.onRegistered(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val type = message.data["type"]?.trim()?.lowercase(Locale.ROOT)
        val payloadNotificationId = message.data["notificationId"]
        Log.i(
            "FamilyAppPush",
            "Push received type=${type ?: "missing"} notificationId=${payloadNotificationId ?: "none"}."
        )
        // Both invalidations run for every push, before any of the checks below that may drop it.
        StudentJourneyInvalidation.received(type)
        GuardianNotificationInvalidation.received(type)
        val isExceptionalTripCreated = type == "exceptional_trip_created"
        val isTransportRunDelay = type == "transport_run_delay"
        val isBusApproach = isBusApproachNotificationType(type)
        val approachDirection = message.data["direction"]
        // An approach push whose direction is not toSchool or fromSchool, compared
        // case-insensitively, is dropped here.
        if (isBusApproach && !isSupportedBusApproachDirection(approachDirection)) {
            Log.w("FamilyAppPush", "Push ignored: unsupported or missing approach direction.")
            return
        }
        if (isBusApproach && !message.hasCompleteApproachContract()) {
            Log.w("FamilyAppPush", "Push ignored: incomplete bus approach contract.")
            return
        }
        if (isTransportRunDelay && !message.hasCompleteDelayContract()) {
            Log.w("FamilyAppPush", "Push ignored: incomplete transport delay contract.")
            return
        }
        val notificationChannel = message.notification?.channelId
        // This check only logs a warning; the push is still processed and shown.
        if (isBusApproach && message.notification != null && notificationChannel != "bus_approach_alerts_v4") {
            Log.w(
                "FamilyAppPush",
                "Approach push is missing the v4 channel override; background delivery may use the ordinary sound."
            )
        }
        // These two checks read the raw type field, not the trimmed type computed above.
        val isBoarded = message.data["type"]?.equals("student_boarded", ignoreCase = true) == true
        val isExit = message.data["type"]?.lowercase(Locale.ROOT) == "student_exited"
        val serverDeepLink = message.data["deepLink"]
        val deepLink = guardianPushDeepLink(
            serverDeepLink,
            null,
            message.data["type"],
            message.data["studentId"] ?: message.data["student_id"],
            message.data["transportRunId"],
            message.data["tenantId"],
            message.data["eventId"],
            message.data["notificationId"],
            message.data["direction"]
        )

        // The title comes from the notification payload first, then the data map, then a default
        // for the type. An approach push with neither returns here without logging.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: when {
                isExceptionalTripCreated -> "رحلة استثنائية جديدة"
                isBusApproach -> return
                isBoarded -> "تم صعود الطالب إلى الحافلة"
                isExit -> "تم نزول الطالب من الحافلة"
                isTransportRunDelay -> "تأخير في رحلة الحافلة"
                else -> null
            }

        if (title == null) {
            Log.w("FamilyAppPush", "Push ignored: unsupported type or missing title.")
            return
        }

        // The body follows the same order. A delay push with delayMinutes 12 and a reason gets two
        // Arabic sentences joined by a space, and with neither field it gets a generic delay
        // sentence. Other types without a body show an empty one.
        val body = message.notification?.body
            ?: message.data["body"]
            ?: when {
                isExceptionalTripCreated -> "تم إدراج ابنك في رحلة استثنائية"
                isBusApproach -> return
                isBoarded -> "تم تسجيل صعود الطالب إلى الحافلة."
                isExit -> "تم تسجيل نزول الطالب من الحافلة."
                isTransportRunDelay -> listOfNotNull(
                    message.data["delayMinutes"]?.let { "تأخرت رحلة الحافلة $it دقيقة." },
                    message.data["reason"]?.let { "السبب: $it" }
                ).joinToString(" ").ifBlank {
                    "تم تسجيل تأخير في رحلة الحافلة."
                }
                else -> ""
            }

        // This check comes before the gate, so a push that cannot be shown does not mark its event
        // as seen.
        if (!canPostNotifications(this)) {
            Log.i(
                "FamilyAppPush",
                "Push not displayed: system notification permission or channel is disabled."
            )
            return
        }
        val eventIdentity = message.notificationIdentity()
        // Only approach and delay pushes are deduplicated; every other type is shown each time it
        // arrives.
        val isDuplicate = (isBusApproach || isTransportRunDelay) &&
            !GuardianPushRegistration.eventGate().tryAcquire(eventIdentity)
        if (isDuplicate) {
            Log.i(
                "FamilyAppPush",
                "Push suppressed as duplicate type=$type notificationId=${payloadNotificationId ?: "none"}."
            )
            return
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        // Same event identity maps to the same notification slot.
        val notificationId = eventIdentity.hashCode()

        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity instead of
        // stacking a new one. The extras copy whichever routing fields are present in the data.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            deepLink?.let { putExtra("deepLink", it) }
            message.data["type"]?.let { putExtra("type", it) }
            message.data["studentId"]?.let { putExtra("studentId", it) }
            message.data["transportRunId"]?.let { putExtra("transportRunId", it) }
            message.data["tenantId"]?.let { putExtra("tenantId", it) }
            message.data["eventId"]?.let { putExtra("eventId", it) }
            message.data["direction"]?.let { putExtra("direction", it) }
            message.data["notificationId"]?.let { putExtra("notificationId", it) }
        }

        // Using the notification id as the request code keeps one PendingIntent per event.
        // FLAG_UPDATE_CURRENT replaces its extras when the same event arrives again.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        try {
            notificationManager?.notify(
                notificationId,
                TransportNotificationRenderer.build(
                    this,
                    message.data["type"],
                    title,
                    body,
                    pendingIntent
                )
            )
            Log.i(
                "FamilyAppPush",
                "Push displayed type=$type notificationId=${payloadNotificationId ?: "none"}."
            )
            // While the app is on screen, the push also opens its screen at once.
            if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                deepLink?.let(GuardianPushNavigation::routeTo)
            }
        } catch (e: SecurityException) {
            // Releasing the identity lets a redelivered copy of the same event try again once
            // posting works.
            if (isBusApproach || isTransportRunDelay) {
                GuardianPushRegistration.eventGate().release(eventIdentity)
            }
            Log.w(
                "FamilyAppPush",
                "Push display failed because notification permission changed."
            )
        }
    }
}

// Identity of a push: its notification id, else its event fields, else the message id
// or a fallback built from type, student, run and send time.
internal fun notificationIdentity(data: Map<String, String>, messageId: String?, sentTime: Long): String {
    // A non-blank notificationId wins outright; for example, "n5" gives "notification|n5".
    data["notificationId"]?.takeIf { it.isNotBlank() }?.let { return "notification|$it" }
    // With an eventId of e1, tenant t, student s, run r and direction toSchool, the identity is
    // "t|s|r|toSchool|e1". A missing field becomes an empty segment.
    data["eventId"]?.let { eventId ->
        return listOf(
            data["tenantId"].orEmpty(),
            data["studentId"] ?: data["student_id"].orEmpty(),
            data["transportRunId"].orEmpty(),
            data["direction"].orEmpty(),
            eventId,
        ).joinToString("|")
    }

    // A non-null message id is used as it is. Otherwise the type, student, run and send time are
    // joined, so the send time separates otherwise identical pushes.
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
 * All four ids must be non-blank, and the direction must be one of the two supported values.
 */
internal fun Map<String, String>.hasCompleteApproachContract(): Boolean =
    listOf(
        "eventId",
        "tenantId",
        "studentId",
        "transportRunId",
    ).all { !this[it].isNullOrBlank() } && isSupportedBusApproachDirection(this["direction"])

/**
 * delayMinutes must parse as an integer of 0 or more: "15" passes, while "-3" and "abc" fail.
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

/**
 * Matching trims and lowercases the type first, so " Bus_Approach " counts.
 */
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
 * Approach types get the same channel id that onMessageReceived compares the payload channel
 * against; every other type uses student_transport.
 */
internal fun transportNotificationChannel(type: String?): String =
    if (isBusApproachNotificationType(type)) {
        "bus_approach_alerts_v4"
    } else {
        "student_transport"
    }

/**
 * Below Android 13 there is no runtime notification permission, so only the app-level enabled
 * switch decides there.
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
