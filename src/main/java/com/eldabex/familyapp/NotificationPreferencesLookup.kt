/*
 * Fetches the guardian's notification preferences with the given access token and returns the
 * GuardianApi result or exception as is.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianNotificationPreferences

internal suspend fun loadNotificationPreferences(
    api: GuardianApi,
    accessToken: String,
): GuardianNotificationPreferences = api.notificationPreferences(accessToken)
