/*
 * Serializable per-student alert setting; its single flag has no default, so decoding requires it.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class StudentNotificationPreferences(
    val busApproachNotificationEnabled: Boolean
)
