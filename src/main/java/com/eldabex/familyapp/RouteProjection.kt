/*
 * Bundles one projection onto road geometry: the edge, projected point, distance and along values.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.data.transport.RoadGeometryPoint

internal data class RouteProjection(
    val edge: Int,
    val point: RoadGeometryPoint,
    val distance: Double,
    val along: Double,
)
