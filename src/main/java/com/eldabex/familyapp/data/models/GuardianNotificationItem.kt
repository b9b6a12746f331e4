package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

/**
 * Family-visible transport notification.
 */
@Serializable
data class GuardianNotificationItem(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val transportRunId: String? = null,
    val studentIds: List<String> = emptyList(),
    val delayMinutes: Int? = null,
    val reason: String? = null,
    val createdAtUtc: String,
    val readAtUtc: String? = null,
    val isRead: Boolean = false,
)
