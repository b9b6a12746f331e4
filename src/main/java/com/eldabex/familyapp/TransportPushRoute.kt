package com.eldabex.familyapp

/**
 * Route data taken from a transport push; only studentId is required.
 */
private data class TransportPushRoute(
    val studentId: String,
    val transportRunId: String?,
    val tenantId: String?,
    val eventId: String?
)
