/*
 * Holds one student's transport absence notice for a service date, with its scope, status,
 * timestamps, version and local sync flag.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

/**
 * With kotlinx serialization, decoding accepts input without reason, cancelledAtUtc or
 * pendingSync, since their defaults fill in.
 */
@Serializable
data class StudentTransportAbsenceNotice(
    val id: String,
    val studentId: String,
    val serviceDate: String,
    val scope: TransportAbsenceScope,
    val status: TransportAbsenceStatus,
    val reason: String? = null,
    val submittedAtUtc: String,
    val lastChangedAtUtc: String,
    val cancelledAtUtc: String? = null,
    val version: Long,
    val pendingSync: Boolean = false
)
