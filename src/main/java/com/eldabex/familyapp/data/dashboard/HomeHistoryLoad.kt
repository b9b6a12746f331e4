package com.eldabex.familyapp.data.dashboard

import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.data.models.StudentTransportRunHistoryItem

/**
 * fromCache and unavailable default
 * to false, and savedAtUtc defaults to null.
 */
internal data class HomeHistoryLoad(
    val student: StudentSummary,
    val history: List<StudentTransportRunHistoryItem>,
    val fromCache: Boolean = false,
    val savedAtUtc: String? = null,
    val unavailable: Boolean = false
)
