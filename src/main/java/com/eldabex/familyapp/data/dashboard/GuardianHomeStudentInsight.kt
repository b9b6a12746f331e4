/*
 * Pairs a StudentSummary with a required statusCode and an optional time and direction; the three
 * counts default to zero and historyUnavailable to false.
 */
package com.eldabex.familyapp.data.dashboard

import com.eldabex.familyapp.data.models.StudentSummary

data class GuardianHomeStudentInsight(
    val student: StudentSummary,
    val statusCode: String,
    val statusAtUtc: String? = null,
    val direction: String? = null,
    val completedTripCount: Int = 0,
    val boardingCount: Int = 0,
    val exitCount: Int = 0,
    val historyUnavailable: Boolean = false
)
