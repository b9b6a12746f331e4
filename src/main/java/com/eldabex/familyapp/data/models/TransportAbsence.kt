package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

/**
 * A transport absence notice.
 *
 * [scope] determines whether the absence covers the whole day (WholeDay) or only
 * one direction (ToSchool / FromSchool).
 */
@Serializable
data class TransportAbsence(
    val scope: TransportAbsenceScope,
    val reason: String? = null,
    val submittedAtUtc: String? = null,
    val lastChangedAtUtc: String? = null,
    val version: Long? = null,
)
