/*
 * Serializable page of student summaries; missing fields decode as page 1, no next page, null
 * timestamp.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class StudentPage(
    val students: List<StudentSummary>,
    val page: Int = 1,
    val hasNextPage: Boolean = false,
    val lastUpdatedAtUtc: String? = null
)
