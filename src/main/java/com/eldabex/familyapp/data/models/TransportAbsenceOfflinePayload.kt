/*
 * Serializable record of an action on a student's service date; scope, reason and expected version
 * default to null, so input lacking them still decodes.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class TransportAbsenceOfflinePayload(
    val action: String,
    val studentId: String,
    val serviceDate: String,
    val scope: TransportAbsenceScope? = null,
    val reason: String? = null,
    val expectedVersion: Long? = null
)
