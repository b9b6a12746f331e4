/*
 * Marks a notification read on the server and mirrors that read state in a local list copy.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianNotificationItem
import java.time.Instant

/**
 * The count is requested only after the mark call returns, so it includes this read. If the mark
 * call throws, the count request never runs.
 */
internal suspend fun markGuardianNotificationReadAndCount(
    token: String,
    api: GuardianApi,
    notificationId: String
): Int {
    api.markGuardianNotificationRead(
        accessToken = token,
        notificationId = notificationId
    )
    return api.guardianNotificationUnreadCount(
        accessToken = token
    )
}

/** Marks the notification with this id read, stamping readAtUtc now. */
internal fun List<GuardianNotificationItem>.replaceGuardianNotificationRead(id: String): List<GuardianNotificationItem> =
    map { if (it.id == id && !it.isRead) it.copy(isRead = true, readAtUtc = Instant.now().toString()) else it }

/**
 * Only item.id is used. An item that is already read keeps its existing readAtUtc.
 */
internal fun List<GuardianNotificationItem>.guardianNotificationWithMarkedRead(item: GuardianNotificationItem): List<GuardianNotificationItem> =
    replaceGuardianNotificationRead(item.id)
