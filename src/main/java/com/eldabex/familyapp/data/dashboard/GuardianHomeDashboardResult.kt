/*
 * Bundles per-student home insights with flags for cached, time-stamped or partial data.
 */
package com.eldabex.familyapp.data.dashboard

data class GuardianHomeDashboardResult(
    val insights: List<GuardianHomeStudentInsight> = emptyList(),
    val fromCache: Boolean = false,
    val savedAtUtc: String? = null,
    val partiallyUnavailable: Boolean = false
)
