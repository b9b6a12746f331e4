/*
 * Carries one student's entry for one transport run, kept as raw strings for
 * kotlinx.serialization.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

/**
 * Decoding needs only the first four keys; any other absent key becomes null.
 */
@Serializable
data class StudentTransportRunHistoryItem(
    val studentId: String,
    val transportRunId: String,
    val serviceDate: String,
    val direction: String,
    val effectiveStartAtUtc: String? = null,
    val boardedAtUtc: String? = null,
    val exitedAtUtc: String? = null,
    val state: String? = null,
    val runStatus: String? = null,
    val transportAbsence: TransportAbsence? = null
)
