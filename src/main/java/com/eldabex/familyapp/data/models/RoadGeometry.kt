/*
 * Holds one serializable geometry record: a required status, plus optional polyline segments,
 * distance, duration, stop revision and UTC timestamp.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

/**
 * Decoding needs only status; every missing field falls back to null or an empty list.
 */
@Serializable
data class RoadGeometry(
    val status: String,
    val encoding: String? = null,
    val polylineSegments: List<String> = emptyList(),
    val distanceMeters: Double? = null,
    val durationSeconds: Long? = null,
    val stopRevision: Long? = null,
    val updatedAtUtc: String? = null
)
