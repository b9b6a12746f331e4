/*
 * Serializable guardian setting for whether transport notifications are received.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class GuardianNotificationPreferences(
    val receivesTransportNotifications: Boolean
)
