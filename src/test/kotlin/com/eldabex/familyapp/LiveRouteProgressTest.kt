/*
 * Decodes one encoded polyline into route segments. Each test then feeds liveRouteProgress a bus
 * location, a destination marker and a freshness flag. The first test checks the projected
 * remaining path and how far the remaining distance falls. The second checks each state reported
 * when progress cannot be trusted, and the inputs for which liveRouteSegments returns an empty
 * route.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.data.models.RoadGeometry
import com.eldabex.familyapp.data.models.VehicleLocation
import com.eldabex.familyapp.data.transport.RoadGeometryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Route progress on a decoded road geometry: the projection and every reason it is unavailable. */
class LiveRouteProgressTest {
    // The documented example polyline: (38.5, -120.2), (40.7, -120.95), (43.252, -126.453).
    private val encoded = "_p~iF~ps|U_ulLnnqC_mqNvxq`@"
    private val start = RoadGeometryPoint(38.5, -120.2)
    private val middle = RoadGeometryPoint(40.7, -120.95)
    private val end = RoadGeometryPoint(43.252, -126.453)
    /**
     * Ready status with one encoded string gives one segment of three points, which both tests
     * share.
     */
    private val segments = liveRouteSegments(RoadGeometry("Ready", "GoogleEncodedPolyline", listOf(encoded)))

    /**
     * The default accuracy of 5 m keeps location quality out of the way, except where a test
     * overrides it.
     */
    private fun bus(at: RoadGeometryPoint, accuracy: Double? = 5.0) = VehicleLocation(at.latitude, at.longitude, accuracyMeters = accuracy)
    private fun destination(at: RoadGeometryPoint) = TransportPointMarker("d", at.latitude, at.longitude, "d", "pickup")

    @Test
    fun theBusIsProjectedOntoTheDecodedRouteAndTheRestIsMeasuredAlongIt() {
        assertEquals(listOf(listOf(start, middle, end)), segments)
        // The last argument true marks the location as fresh; false yields StaleLocation in the
        // second test.
        val fromStart = liveRouteProgress(segments, bus(start), destination(end), true)
        // This point is the average of start and middle: 39.6 = (38.5 + 40.7) / 2 and -120.575 =
        // (-120.2 + -120.95) / 2.
        val halfway = RoadGeometryPoint(39.6, -120.575)
        val fromHalfway = liveRouteProgress(segments, bus(halfway), destination(end), true)
        assertEquals(RouteProgressState.Ready to listOf(start, middle, end), fromStart.state to fromStart.remaining)
        // The remaining path starts at the bus's projected position and then follows the vertices
        // still ahead.
        assertEquals(listOf(middle, end), fromHalfway.remaining.drop(1))
        assertEquals(halfway.latitude, fromHalfway.remaining.first().latitude, 1e-9)
        // Half of the first edge (about 253 km) lies behind the bus.
        val covered = fromStart.remainingMeters!! - fromHalfway.remainingMeters!!
        // The window brackets half the edge length while allowing for small rounding in the
        // distance calculation.
        assertTrue("$covered", covered in 125_000.0..128_000.0)
    }

    @Test
    fun progressIsWithheldWithTheReasonWhenItCannotBeTrusted() {
        // The second segment starts at (41.0, -121.0) rather than at middle, so the two pieces do
        // not join.
        val gap = listOf(listOf(start, middle), listOf(RoadGeometryPoint(41.0, -121.0), end))
        // The halfway point lies on both the outbound and the return leg, so its place along the
        // route cannot be settled.
        val outAndBack = listOf(listOf(start, middle, start))
        // Each case changes one input from the ready case, in this order: no segments, no
        // destination, no location, the stale flag, 150 m accuracy, a bus east of the start, a
        // destination behind the bus, the gap, and the out-and-back path.
        val states = listOf(
            liveRouteProgress(emptyList(), bus(start), destination(end), true),
            liveRouteProgress(segments, bus(start), null, true),
            liveRouteProgress(segments, null, destination(end), true),
            liveRouteProgress(segments, bus(start), destination(end), false),
            liveRouteProgress(segments, bus(start, accuracy = 150.0), destination(end), true),
            liveRouteProgress(segments, bus(RoadGeometryPoint(38.5, -120.0)), destination(end), true),
            liveRouteProgress(segments, bus(end), destination(start), true),
            liveRouteProgress(gap, bus(start), destination(end), true),
            liveRouteProgress(outAndBack, bus(RoadGeometryPoint(39.6, -120.575)), destination(start), true),
        ).map { it.state }
        assertEquals(
            listOf(
                RouteProgressState.NoRoute, RouteProgressState.NoDestination, RouteProgressState.NoLocation,
                RouteProgressState.StaleLocation, RouteProgressState.InaccurateLocation, RouteProgressState.OffRoute,
                RouteProgressState.DestinationBehind, RouteProgressState.Disconnected, RouteProgressState.Ambiguous,
            ),
            states,
        )
        // A geometry that is not ready, or one bad segment, gives no route at all.
        assertEquals(emptyList<Any>(), liveRouteSegments(RoadGeometry("Pending", "GoogleEncodedPolyline", listOf(encoded))))
        // The first segment is valid, yet the whole result is empty, so a partial route is never
        // returned.
        assertEquals(emptyList<Any>(), liveRouteSegments(RoadGeometry("Ready", "GoogleEncodedPolyline", listOf(encoded, "_p~iF"))))
    }
}
