package com.eldabex.familyapp

import com.eldabex.familyapp.data.transport.RoadGeometryPoint

/**
 * Each planned segment is its own point list; remainingMeters stays null when no distance is
 * known.
 */
data class LiveRouteProgress(
    val plannedSegments: List<List<RoadGeometryPoint>>,
    val remaining: List<RoadGeometryPoint> = emptyList(),
    val remainingMeters: Double? = null,
    val state: RouteProgressState
)
