package com.eldabex.familyapp

import com.eldabex.familyapp.data.api.GuardianApi

/**
 * Marks the notification read, then returns the unread count from a second request. If the first
 * call throws, no count is fetched.
 */
internal suspend fun markGuardianNotificationReadAndCount(
    token: String,
    api: GuardianApi,
    notificationId: String
): Int {
    api.markGuardianNotificationRead(
        token = token,
        notificationId = notificationId
    )
    return api.guardianNotificationUnreadCount(
        token = token
    )
}
