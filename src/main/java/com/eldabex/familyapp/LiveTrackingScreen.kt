/*
 * Shows live bus tracking for one child. The screen has a header with a refresh button, status and
 * connection texts, a map with the route, stops and bus, chips for the camera mode, and a
 * destination card. The child's transport snapshot is held in state and replaced by refreshes. A
 * refresh starts from the button or from a journey-invalidation revision, and each one receives
 * its request number and the shared counter. Live location and connection state come from the
 * shared tracker; it is subscribed for the route's student while the screen is composed, and its
 * disposal is handled by LiveTransportTrackerDisposable. The vehicle position prefers the live
 * feed over the snapshot and drives both route progress and the camera.
 */
package com.eldabex.familyapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.eldabex.familyapp.data.tracking.LiveConnectionState
import com.eldabex.familyapp.notifications.StudentJourneyInvalidation
import com.eldabex.familyapp.ui.components.navigation.AppBackHeader
import com.eldabex.familyapp.ui.theme.AppSpacing
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.launch

@Composable
internal fun LiveTrackingScreen(route: Route.Live, navigate: (Route) -> Unit) {
    val session = GuardianAppComposition.session
    val tracking = GuardianAppComposition.tracking
    val initial = route.student
    // Keyed on the route's student, so opening another child resets the snapshot shown to that
    // child's.
    val student = remember(initial) { mutableStateOf(initial) }
    val verified = remember { mutableStateOf(false) }
    val journeyLoading = remember { mutableStateOf(false) }
    // Each refresh bumps this counter before it launches, and the refresh coroutine gets both the
    // new number and the counter itself.
    val refreshRequest = remember { mutableIntStateOf(0) }
    // Starts in FollowBus. The chips change it, and the gesture collector below also receives it.
    val cameraMode = remember { mutableStateOf(TrackingCameraMode.FollowBus) }
    val camera = rememberCameraPositionState()
    val scope = rememberCoroutineScope()
    val connection by tracking.state.collectAsState()
    val live by tracking.location.collectAsState()
    val language = LocalParentLanguage.current
    // The loading flag is set before the launch, so the progress bar appears on the same frame as
    // the tap.
    val refresh: () -> Unit = {
        val request = ++refreshRequest.intValue
        journeyLoading.value = true
        scope.launch(block = LiveTransportRefresh(session, initial, request, refreshRequest, student, verified, journeyLoading))
    }
    // The invalidation collector is started only once, so it reaches refresh through this holder
    // and always calls the newest lambda, not the one from the first composition.
    val latestRefresh = rememberUpdatedState(refresh)
    // Back, from the header or the system, goes to the detail route of the route's original
    // student, not the refreshed snapshot.
    val back = { navigate(Route.Detail(route.student)) }
    BackHandler(onBack = back)
    // Keyed on Unit, so there is one collector for the screen's lifetime. Each revision is handed
    // to JourneyRefreshCollector together with the holder of the latest refresh.
    LaunchedEffect(Unit) { StudentJourneyInvalidation.revision.collect(JourneyRefreshCollector(latestRefresh)) }
    // Keyed on the initial student, so a new child ends the old subscription and starts a new one.
    // The run id and tenant come from the route's snapshot, not from later refreshes.
    DisposableEffect(initial) {
        tracking.subscribeToStudent(initial.id, initial.transport?.transportRunId, initial.tenantId)
        LiveTransportTrackerDisposable(tracking, initial)
    }
    val current = student.value
    // Recomputed only when the snapshot or the language changes, not on every live location
    // update.
    val presentation = remember(current, language) { liveTrackingMapPresentation(current, language) }
    // Keyed on the road geometry alone, so refreshes that leave the geometry unchanged reuse the
    // same segments.
    val segments = remember(current.transport?.roadGeometry) { liveRouteSegments(current.transport?.roadGeometry) }
    // A live fix with a location wins. Without one, the snapshot's latest location is used; if
    // both are null, the map is replaced by a message.
    val vehicle = live?.location ?: current.transport?.latestLocation
    // Only a position from the live feed counts as recent; the snapshot's one may be old.
    val progress = liveRouteProgress(segments, vehicle, presentation.destinationMarker, live != null)
    // School and student markers come first when present. After them comes one marker per route
    // stop, labelled by its display name or, failing that, by its sequence number.
    val markers = listOfNotNull(presentation.schoolMarker, presentation.studentMarker) + current.transport?.routeStops.orEmpty()
        .map { TransportPointMarker(it.id, it.latitude, it.longitude, it.displayName ?: "${it.sequence}", "stop", it.sequence, TransportMapMarkerRole.RouteStop) }
    // Re-runs when the mode, the vehicle position or the destination changes, so FollowBus
    // recentres on every new fix.
    LaunchedEffect(cameraMode.value, vehicle, presentation.destinationMarker) {
        val points = (markers.map { LatLng(it.latitude, it.longitude) } + listOfNotNull(vehicle?.let { LatLng(it.latitude, it.longitude) }))
        // Each mode yields a position or null. Null, from Free or a missing target, returns early
        // and leaves the camera where it is. Example: Overview with a school, two stops and the
        // bus centres on their bounding box at zoom 12.
        camera.position = when (cameraMode.value) {
            TrackingCameraMode.FollowBus -> vehicle?.let { CameraPosition.fromLatLngZoom(LatLng(it.latitude, it.longitude), 16f) }
            TrackingCameraMode.Destination -> presentation.destinationMarker?.let { CameraPosition.fromLatLngZoom(LatLng(it.latitude, it.longitude), 16f) }
            TrackingCameraMode.Overview -> points.takeIf { it.isNotEmpty() }?.let { CameraPosition.fromLatLngZoom(LatLngBounds.builder().apply { it.forEach(::include) }.build().center, 12f) }
            TrackingCameraMode.Free -> null
        } ?: return@LaunchedEffect
    }
    // Restarted when the live feed appears or disappears. The collector gets progress only while
    // live data exists, and it gets cameraMode so that camera moves can change it.
    LaunchedEffect(live != null) {
        snapshotFlow { camera.isMoving to camera.cameraMoveStartedReason }.collect(GestureCameraModeCollector(progress.takeIf { live != null }, cameraMode))
    }
    val routeColor = MaterialTheme.colorScheme.primary
    Column(Modifier.fillMaxSize().padding(AppSpacing.lg), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppBackHeader(parentCopy("رجوع"), back, Modifier.weight(1f))
            // The button calls the same refresh the invalidation collector uses.
            IconButton(latestRefresh.value) { Icon(Icons.Default.Refresh, localizedText(language, "تحديث", "Refresh")) }
        }
        Text(current.fullName, style = MaterialTheme.typography.titleLarge)
        Text(presentation.statusTitle, style = MaterialTheme.typography.titleSmall)
        Text(presentation.statusDescription, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            when (connection) {
                LiveConnectionState.LIVE -> localizedText(language, "متصل مباشرة", "Live")
                LiveConnectionState.CONNECTING, LiveConnectionState.RECONNECTING -> localizedText(language, "جارٍ الاتصال…", "Connecting…")
                LiveConnectionState.LAST_KNOWN -> localizedText(language, "آخر موقع معروف", "Last known location")
                LiveConnectionState.UNAVAILABLE -> localizedText(language, "التتبع المباشر غير متاح الآن", "Live tracking is unavailable now")
                LiveConnectionState.IDLE -> ""
            },
            style = MaterialTheme.typography.labelMedium,
        )
        // Shown for as long as journeyLoading stays true.
        if (journeyLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // With no vehicle position there is no map at all, even if the route and stops are
            // known.
            if (vehicle == null) AppComposables.noVehicleLocationMessage() else GoogleMap(Modifier.fillMaxSize(), cameraPositionState = camera, mapViewFactory = NativeGoogleMapViewFactory) {
                // Planned segments are drawn in grey. The remaining path is drawn wider in the
                // theme colour, and only when it has at least two points.
                progress.plannedSegments.forEach { segment -> Polyline(segment.map { LatLng(it.latitude, it.longitude) }, color = Color.Gray) }
                if (progress.remaining.size >= 2) Polyline(progress.remaining.map { LatLng(it.latitude, it.longitude) }, color = routeColor, width = 14f)
                // key(it.id) ties each marker to its id, so when the list changes one stop's
                // marker state is not reused for another.
                markers.forEach { key(it.id) { Marker(MarkerState(LatLng(it.latitude, it.longitude)), title = it.label, snippet = it.snippet) } }
                // The bus uses the default pin tinted azure so it stands apart from the stop and
                // school markers.
                Marker(MarkerState(LatLng(vehicle.latitude, vehicle.longitude)), title = presentation.busTitle, icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            // One chip per enum entry, in declaration order. Selecting a chip sets the mode, which
            // re-runs the camera effect.
            TrackingCameraMode.entries.forEach { mode ->
                FilterChip(
                    cameraMode.value == mode,
                    { cameraMode.value = mode },
                    {
                        Text(when (mode) {
                            TrackingCameraMode.Destination -> localizedText(language, "الوجهة", "Destination")
                            TrackingCameraMode.FollowBus -> localizedText(language, "تتبع الحافلة", "Follow bus")
                            TrackingCameraMode.Overview -> localizedText(language, "نظرة عامة", "Overview")
                            TrackingCameraMode.Free -> localizedText(language, "حر", "Free")
                        })
                    },
                    leadingIcon = if (cameraMode.value == mode) AppComposables.cameraModeCheckIcon else null,
                )
            }
        }
        TrackingDestinationCard(presentation, progress)
    }
}
