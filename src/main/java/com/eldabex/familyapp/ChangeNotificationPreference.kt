package com.eldabex.familyapp

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianNotificationPreferences

/**
 * Changes one guardian-wide preference by key and returns the preferences the API sends back.
 */
private suspend fun changeNotificationPreference(api: GuardianApi, value: Boolean, key: String): GuardianNotificationPreferences =
    api.updateNotificationPreferences(
        key,
        value
    )
