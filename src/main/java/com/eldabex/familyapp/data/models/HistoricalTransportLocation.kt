/*
 * A plain value for one past transport position: only source and coordinates are required, and the
 * timestamp is kept as a string.
 */
package com.eldabex.familyapp.data.models

data class HistoricalTransportLocation(
    val source: String,
    val latitude: Double,
    val longitude: Double,
    val occurredAtUtc: String? = null,
    val accuracyMeters: Double? = null,
    val eventSource: String? = null,
    val name: String? = null,
    val type: String? = null
)
