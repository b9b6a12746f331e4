/*
 * Turns hub LocationUpdated payloads into live locations of one run and keeps the newest of them.
 * A payload is decoded with the lenient Json and checked against the expected run id and the
 * coordinate ranges; newestRunLocation then decides whether it replaces the location already held.
 */
package com.eldabex.familyapp.data.tracking

import com.eldabex.familyapp.data.models.VehicleLocation
import kotlin.math.abs
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

internal val guardianLenientJson = Json { ignoreUnknownKeys = true; isLenient = true }

/** The payload of a hub LocationUpdated event. */
@Serializable
internal data class LocationUpdatedDto(
    val transportRunId: String? = null,
    val latitude: Double,
    val longitude: Double,
    val recordedAtUtc: String? = null,
    val accuracyMeters: Double? = null,
    val speedMetersPerSecond: Double? = null,
    val headingDegrees: Double? = null,
)

/** Null for another run or for coordinates a map cannot show. */
internal fun parseLiveRunLocation(dto: LocationUpdatedDto, expectedRunId: String): LiveRunLocation? {
    /**
     * A null run id also fails, since it never equals expectedRunId. Latitude 91, longitude -181,
     * NaN or infinity all give null.
     */
    if (dto.transportRunId != expectedRunId || !dto.latitude.isFinite() || !dto.longitude.isFinite() ||
        abs(dto.latitude) > 90 || abs(dto.longitude) > 180
    ) return null
    return LiveRunLocation(
        transportRunId = expectedRunId,
        location = VehicleLocation(dto.latitude, dto.longitude, dto.recordedAtUtc, dto.accuracyMeters),
        recordedAtUtc = dto.recordedAtUtc,
        speedMetersPerSecond = dto.speedMetersPerSecond,
        headingDegrees = dto.headingDegrees,
    )
}

/** Keeps the current location when the incoming one of the same run is older. */
internal fun newestRunLocation(current: LiveRunLocation?, incoming: LiveRunLocation): LiveRunLocation {
    val currentAt = current?.recordedAtUtc?.let { runCatching { Instant.parse(it) }.getOrNull() }
    val incomingAt = incoming.recordedAtUtc?.let { runCatching { Instant.parse(it) }.getOrNull() }
    // A missing or unparseable time on either side counts as not older, so the incoming location
    // wins. A location of another run always replaces the current one.
    val older = current?.transportRunId == incoming.transportRunId && currentAt != null && incomingAt != null && incomingAt < currentAt
    return if (older) current else incoming
}
