/*
 * Carries one transport run's state for a student (vehicle, location, route stops, absence) as a
 * serializable snapshot, with a derived flag deciding whether it can be tracked.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes; canTrack has no backing
 * field and is not serialized.
 */
@Serializable
data class TransportSnapshot(
    val transportRunId: String? = null,
    val direction: String? = null,
    val phase: String? = null,
    val studentStatus: String? = null,
    val vehicleName: String? = null,
    val startedAtUtc: String? = null,
    val lastEventAtUtc: String? = null,
    val latestLocation: VehicleLocation? = null,
    val displayName: String? = null,
    val isExceptional: Boolean = false,
    val roadGeometry: RoadGeometry? = null,
    val routeStops: List<TransportRouteStop> = emptyList(),
    val schoolStop: GuardianRunStop? = null,
    val studentStop: GuardianRunStop? = null,
    val transportAbsence: TransportAbsence? = null
) {
    /**
     * True only for a non-blank run id with status exactly "WaitingForPickup" or "OnBoard"; a null
     * id or any other status gives false.
     */
    val canTrack: Boolean
        get() = !transportRunId.isNullOrBlank() &&
            (studentStatus == "WaitingForPickup" || studentStatus == "OnBoard")
}
