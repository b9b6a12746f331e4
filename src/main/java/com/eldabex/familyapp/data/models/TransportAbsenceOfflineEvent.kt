/*
 * Serializable event record holding a client event id, a UTC timestamp string and an absence
 * payload.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

/**
 * eventType defaults to the absence-notice type, so callers usually pass only id, timestamp and
 * payload.
 */
@Serializable
data class TransportAbsenceOfflineEvent(
    val clientEventId: String,
    val eventType: String = "student_transport.absence_notice",
    val occurredAtUtc: String,
    val payload: TransportAbsenceOfflinePayload,
)
