/*
 * Serializable page of guardian notifications with paging counts, which take the defaults when a
 * field is absent.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class GuardianNotificationPage(
    val items: List<GuardianNotificationItem> = emptyList(),
    val pageNumber: Int = 1,
    val pageSize: Int = 20,
    val totalCount: Int = 0,
    val totalPages: Int = 0,
    val unreadCount: Int = 0
) {
    /**
     * True when pageNumber is below totalPages, e.g. page 2 of 3; the defaults (page 1 of 0) give
     * false.
     */
    val hasNextPage: Boolean
        get() = pageNumber < totalPages
}
