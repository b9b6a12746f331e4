/*
 * Measures how far a vehicle still has to travel along a planned road route to a destination
 * marker. liveRouteSegments turns Ready, Google-encoded geometry into point lists.
 * liveRouteProgress checks those segments, the vehicle and the destination in a fixed order, then
 * projects both positions onto the joined route. It returns either a Ready result or the segments
 * with the state of the first failed check.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.data.models.RoadGeometry
import com.eldabex.familyapp.data.models.VehicleLocation
import com.eldabex.familyapp.data.transport.RoadGeometryPoint
import com.eldabex.familyapp.data.transport.decodeGoogleEncodedPolyline
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * When the state is not Ready, remaining is empty and remainingMeters is null; a Ready result
 * always carries a non-negative distance.
 */
data class LiveRouteProgress(
    val plannedSegments: List<List<RoadGeometryPoint>>,
    val remaining: List<RoadGeometryPoint> = emptyList(),
    val remainingMeters: Double? = null,
    val state: RouteProgressState
)

internal fun liveRouteSegments(geometry: RoadGeometry?): List<List<RoadGeometryPoint>> {
    if (geometry?.status != "Ready" || geometry.encoding != "GoogleEncodedPolyline") {
        return emptyList()
    }
    /**
     * The return inside map is non-local, so one segment that fails to decode, has fewer than two
     * points or has an unusable coordinate discards the whole route.
     */
    return geometry.polylineSegments.map { encoded ->
        runCatching { decodeGoogleEncodedPolyline(encoded) }.getOrNull()?.takeIf {
            it.size >= 2 && it.all { point -> isUsableMapCoordinate(point.latitude, point.longitude) }
        } ?: return emptyList()
    }
}

private fun liveRouteProgressUnavailable(
    segments: List<List<RoadGeometryPoint>>,
    state: RouteProgressState
) = LiveRouteProgress(segments, state = state)

internal fun liveRouteProgress(
    segments: List<List<RoadGeometryPoint>>,
    vehicle: VehicleLocation?,
    destination: TransportPointMarker?,
    locationIsRecent: Boolean
): LiveRouteProgress {
    // The order of these checks decides the state: for example, a stale location with no
    // destination reports NoDestination.
    if (segments.isEmpty()) return liveRouteProgressUnavailable(segments, RouteProgressState.NoRoute)
    if (destination == null || !isUsableMapCoordinate(destination.latitude, destination.longitude)) {
        return liveRouteProgressUnavailable(segments, RouteProgressState.NoDestination)
    }
    if (vehicle == null || !isUsableMapCoordinate(vehicle.latitude, vehicle.longitude)) {
        return liveRouteProgressUnavailable(segments, RouteProgressState.NoLocation)
    }
    if (!locationIsRecent) return liveRouteProgressUnavailable(segments, RouteProgressState.StaleLocation)
    // A null accuracy passes; NaN, a negative value or more than 100 m reports InaccurateLocation.
    vehicle.accuracyMeters?.let {
        if (!it.isFinite() || it < 0.0 || it > 100.0) {
            return liveRouteProgressUnavailable(segments, RouteProgressState.InaccurateLocation)
        }
    }

    val points = mutableListOf<RoadGeometryPoint>()
    segments.forEach { segment ->
        if (segment.size < 2 || segment.any { !isUsableMapCoordinate(it.latitude, it.longitude) }) {
            return liveRouteProgressUnavailable(segments, RouteProgressState.NoRoute)
        }
        // Consecutive segments must join within 2 m, and the next line drops a point equal to the
        // previous one, so a shared joint appears once.
        if (points.isNotEmpty() && routeDistance(points.last(), segment.first()) > 2.0) {
            return liveRouteProgressUnavailable(segments, RouteProgressState.Disconnected)
        }
        segment.forEach { point -> if (points.lastOrNull() != point) points += point }
    }
    // Edges spanning more than 180 degrees of longitude are rejected because the projection below
    // uses raw longitude differences.
    if (points.size < 2 ||
        points.zipWithNext().any { abs(it.first.longitude - it.second.longitude) > 180.0 }
    ) {
        return liveRouteProgressUnavailable(segments, RouteProgressState.NoRoute)
    }
    // cumulative[i] is the haversine distance along the route to points[i]; for three points 100 m
    // and 50 m apart it holds 0, 100, 150.
    val cumulative = DoubleArray(points.size)
    for (index in 1 until points.size) {
        cumulative[index] = cumulative[index - 1] + routeDistance(points[index - 1], points[index])
    }

    // Projects the query onto every edge using a locally scaled equirectangular approximation.
    fun projections(query: RoadGeometryPoint) = points.zipWithNext()
        .mapIndexedNotNull { edge, (start, end) ->
            val longitudeScale = cos(Math.toRadians(query.latitude)).coerceAtLeast(0.000001)
            val deltaLongitude = (end.longitude - start.longitude) * longitudeScale
            val deltaLatitude = end.latitude - start.latitude
            val denominator = deltaLongitude * deltaLongitude + deltaLatitude * deltaLatitude
            if (denominator <= 0.0) return@mapIndexedNotNull null
            val t = ((((query.longitude - start.longitude) * longitudeScale) * deltaLongitude +
                    (query.latitude - start.latitude) * deltaLatitude) / denominator).coerceIn(0.0, 1.0)
            val point = RoadGeometryPoint(
                start.latitude + deltaLatitude * t,
                start.longitude + t * (end.longitude - start.longitude)
            )
            RouteProjection(edge, point, routeDistance(query, point), cumulative[edge] + t * (cumulative[edge + 1] - cumulative[edge]))
        }

    val busProjections = projections(RoadGeometryPoint(vehicle.latitude, vehicle.longitude))
    val destinationProjections = projections(RoadGeometryPoint(destination.latitude, destination.longitude))
    // The nearest edge wins; the result is null only when every edge was skipped as degenerate.
    val busProjection = busProjections.minByOrNull { it.distance }
        ?: return liveRouteProgressUnavailable(segments, RouteProgressState.NoRoute)
    val destinationProjection = destinationProjections.minByOrNull { it.distance }
        ?: return liveRouteProgressUnavailable(segments, RouteProgressState.NoRoute)
    if (busProjection.distance > 80.0 || destinationProjection.distance > 80.0) {
        return liveRouteProgressUnavailable(segments, RouteProgressState.OffRoute)
    }
    // Another, distant part of the route lies about as close as the chosen projection.
    fun ambiguous(candidates: List<RouteProjection>, selected: RouteProjection) = candidates.any {
        // With a selected projection 10 m off at along 500, a candidate at along 700 that is 15 m
        // off passes, since 15 is at most max(15, 18) = 18, so the state becomes Ambiguous.
        abs(it.along - selected.along) > 100.0 &&
            it.distance <= max(15.0, selected.distance + 8.0)
    }
    if (ambiguous(busProjections, busProjection) || ambiguous(destinationProjections, destinationProjection)) {
        return liveRouteProgressUnavailable(segments, RouteProgressState.Ambiguous)
    }
    // A destination up to 20 m behind the vehicle counts as reached: the polyline is empty and the
    // distance is reported as 0.
    val remaining = destinationProjection.along - busProjection.along
    if (remaining < -20.0) return liveRouteProgressUnavailable(segments, RouteProgressState.DestinationBehind)
    val remainingPolyline = if (remaining <= 0.0) emptyList() else {
        buildList {
            add(busProjection.point)
            // The route vertices after the vehicle's edge, up to the start of the destination's
            // edge, are added; the range is empty when both projections share an edge.
            for (index in (busProjection.edge + 1)..destinationProjection.edge) {
                if (points[index] != last()) add(points[index])
            }
            if (destinationProjection.point != last()) add(destinationProjection.point)
        }
    }
    return LiveRouteProgress(
        segments, remainingPolyline, remaining.coerceAtLeast(0.0), RouteProgressState.Ready
    )
}

// Haversine distance in meters.
private fun routeDistance(first: RoadGeometryPoint, second: RoadGeometryPoint): Double {
    val earthRadiusMeters = 6_371_000.0
    val deltaLatitude = Math.toRadians(second.latitude - first.latitude)
    val deltaLongitude = Math.toRadians(second.longitude - first.longitude)
    val h = sin(deltaLatitude / 2).pow(2) + cos(Math.toRadians(first.latitude)) *
        cos(Math.toRadians(second.latitude)) * sin(deltaLongitude / 2).pow(2)
    // Rounding can push h just outside [0, 1], so it is clamped to keep asin and sqrt defined.
    return earthRadiusMeters * 2 * asin(sqrt(h.coerceIn(0.0, 1.0)))
}
