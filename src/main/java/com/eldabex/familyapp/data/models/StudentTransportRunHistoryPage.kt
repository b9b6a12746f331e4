/*
 * One page of a student's run history; every field has a default, so a partial body decodes.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class StudentTransportRunHistoryPage(
    val items: List<StudentTransportRunHistoryItem> = emptyList(),
    val pageNumber: Int = 1,
    val pageSize: Int = 10,
    val totalCount: Int = 0,
    val totalPages: Int = 0,
    val hasNextPage: Boolean = false,
)
