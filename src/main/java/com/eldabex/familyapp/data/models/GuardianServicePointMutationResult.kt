/*
 * Carries the outcome of changing a guardian service point, as a kotlinx.serialization data class.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

/**
 * When fields are absent from the input, they decode to these defaults: status Confirmed, source
 * Guardian, nulls, an empty superseded list and zero route counts.
 */
@Serializable
data class GuardianServicePointMutationResult(
    val servicePointId: String? = null,
    val status: String = "Confirmed",
    val source: String = "Guardian",
    val createdAtUtc: String? = null,
    val pointRevision: Long? = null,
    val servicePoint: GuardianServicePoint? = null,
    val supersededServicePointIds: List<String> = emptyList(),
    val affectedRouteCount: Int = 0,
    val reopenedApprovedRouteCount: Int = 0
)
