/*
 * Pairs a transport run id with a vehicle location; the recording time (an unparsed string), speed
 * and heading are optional and default to null.
 */
package com.eldabex.familyapp.data.tracking

import com.eldabex.familyapp.data.models.VehicleLocation

data class LiveRunLocation(
    val transportRunId: String,
    val location: VehicleLocation,
    val recordedAtUtc: String? = null,
    val speedMetersPerSecond: Double? = null,
    val headingDegrees: Double? = null,
)
