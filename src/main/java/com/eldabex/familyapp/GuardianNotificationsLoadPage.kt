package com.eldabex.familyapp

import androidx.compose.runtime.MutableState

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianNotificationPage

/**
 * Fetches one page of 20 notifications for the given token.
 */
internal suspend fun loadGuardianNotificationsPage(
    token: String,
    api: GuardianApi,
    page: Int,
    unreadOnly: MutableState<Boolean>
): GuardianNotificationPage {
    return api.guardianNotifications(
        token,
        page,
        20,
        if (unreadOnly.value) {
            // With unread-only on, the filter passes false, presumably as the read flag; with it
            // off, null applies no filter.
            false
        } else {
            null
        }
    )
}
