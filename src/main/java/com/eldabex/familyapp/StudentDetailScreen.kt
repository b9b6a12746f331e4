/*
 * Shows one student's details, current transport points, point history and a shared-stop picker,
 * and keeps them fresh. One reload lambda restarts both the journey refresh and the points lookup.
 * It is handed, through a single updated-state holder, to the lifecycle observer, the network
 * callback and the invalidation collector. Points, the school marker and shared stops each come
 * from an effect keyed by a request counter, so bumping a counter is how data is fetched again.
 * When fetches fail, points and stops fall back to the offline cache.
 */
package com.eldabex.familyapp

import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.eldabex.familyapp.data.api.GuardianErrorContext
import com.eldabex.familyapp.data.api.userFacingMessage
import com.eldabex.familyapp.data.models.GuardianServicePointProfile
import com.eldabex.familyapp.data.models.GuardianSharedTransportStop
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.eldabex.familyapp.notifications.StudentJourneyInvalidation
import com.eldabex.familyapp.ui.components.navigation.AppBackHeader
import com.eldabex.familyapp.ui.theme.AppRadius
import com.eldabex.familyapp.ui.theme.AppSpacing
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

@Composable
internal fun StudentDetailScreen(route: Route.Detail, navigate: (Route) -> Unit) {
    val session = GuardianAppComposition.session
    val api = GuardianAppComposition.api
    val cache = GuardianAppComposition.cache
    val initial = route.student
    // A missing tenant id becomes an empty string instead of stopping the screen; every authorized
    // call and cache key below uses this same value.
    val tenantId = initial.tenantId.orEmpty()
    // Keyed on the route's student, so a different student object resets the shown details;
    // refreshStudent writes newer details into this state.
    val student = remember(initial) { mutableStateOf(initial) }
    // Counts journey reloads; reload hands both the new number and this counter to refreshStudent.
    val journeyRequest = remember { mutableIntStateOf(0) }
    val journeyLoading = remember { mutableStateOf(false) }
    // Key of the points effect: any increment cancels a running lookup and starts a new one.
    val pointsRequest = remember { mutableIntStateOf(0) }
    val profile = remember { mutableStateOf<GuardianServicePointProfile?>(null) }
    val pointsLoading = remember { mutableStateOf(true) }
    val pointsError = remember { mutableStateOf<String?>(null) }
    // True only after a failed lookup that found cached points; it removes edit actions and
    // disables the picker buttons.
    val pointsOffline = remember { mutableStateOf(false) }
    val schoolMarker = remember { mutableStateOf<TransportPointMarker?>(null) }
    // Keyed by usage; a usage with no entry has not finished its first fetch and shows a spinner
    // in the picker.
    val sharedStops = remember { mutableStateMapOf<String, SharedStopsLoadState>() }
    val pickerUsage = remember { mutableStateOf<String?>(null) }
    val pendingSelection = remember { mutableStateOf<GuardianSharedTransportStop?>(null) }
    // Holds "usage:stopId" while a selection request runs, otherwise null; every picker item
    // receives it.
    val selectingSharedStop = remember { mutableStateOf<String?>(null) }
    val sharedStopsRequest = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // The request number is taken before launching, so refreshStudent gets the counter's value at
    // launch; the last increment restarts the points effect too.
    val reload: () -> Unit = {
        val request = ++journeyRequest.intValue
        journeyLoading.value = true
        scope.launch { refreshStudent(session, initial, request, journeyRequest, student, journeyLoading) }
        pointsRequest.intValue++
    }
    // The observers below are registered once, so they call latestReload.value to reach the lambda
    // from the latest composition rather than the first.
    val latestReload = rememberUpdatedState(reload)
    val owner = LocalLifecycleOwner.current
    val context = LocalContext.current
    BackHandler { navigate(Route.Shell) }
    LaunchedEffect(Unit) { StudentJourneyInvalidation.revision.collect(JourneyRefreshCollector(latestReload)) }
    DisposableEffect(owner) {
        val disposed = Ref.BooleanRef()
        // Adding an observer replays events up to the owner's current state, so on an already
        // resumed screen this also reloads right after registration.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) latestReload.value() }
        // requireNotNull throws if the system returns no ConnectivityManager.
        val manager = requireNotNull(context.getSystemService(ConnectivityManager::class.java))
        val callback = PointRefreshCallback(Handler(Looper.getMainLooper()), disposed, owner, latestReload)
        owner.lifecycle.addObserver(observer)
        manager.registerDefaultNetworkCallback(callback)
        // The effect's result receives the shared flag, the observer, the manager and the callback
        // registered above; it is disposed when the owner changes or the screen leaves
        // composition.
        PointRefreshDisposable(disposed, owner, observer, manager, callback)
    }
    // Loading is raised without clearing profile, so points already shown stay visible during a
    // refresh; only the first load shows the skeleton.
    LaunchedEffect(pointsRequest.intValue) {
        pointsLoading.value = true
        runCatching { session.authorized(tenantId) { token -> servicePointLookup(api, student, token) } }
            .onSuccess {
                profile.value = it
                pointsOffline.value = false
                pointsError.value = null
                cache.saveServicePoints(tenantId, initial.id, it)
            }
            .onFailure { error ->
                // Offline or failing: the last saved points stay usable for reading, never for changes.
                val cached = cache.servicePoints(tenantId, initial.id)
                // With no cached copy, profile keeps whatever it held before and pointsOffline
                // turns false; the error text is set either way but only appears when no points
                // are known.
                if (cached != null) profile.value = cached.value
                pointsOffline.value = cached != null
                pointsError.value = error.userFacingMessage()
            }
        // Errors from this call are dropped and the previous marker stays. A location becomes a
        // marker only when configured, with both coordinates present and passing
        // isUsableMapCoordinate; its label falls back to the school name, then to fixed text.
        runCatching { session.authorized(tenantId) { api.schoolTransportLocation(it) } }.getOrNull()
            ?.takeIf { it.isConfigured && it.latitude != null && it.longitude != null && isUsableMapCoordinate(it.latitude, it.longitude) }
            ?.let { schoolMarker.value = TransportPointMarker("school", it.latitude!!, it.longitude!!, it.label ?: student.value.schoolName ?: "المدرسة", "school", role = TransportMapMarkerRole.School) }
        pointsLoading.value = false
    }
    LaunchedEffect(pickerUsage.value, sharedStopsRequest.intValue) {
        // Closing the picker also restarts this effect, which then stops here.
        val usage = pickerUsage.value ?: return@LaunchedEffect
        // On success the stops are stored and cached per tenant, student and usage. On failure the
        // cached stops are kept with the error and their save time; without a cache only the error
        // is stored.
        sharedStops[usage] = runCatching { session.authorized(tenantId) { api.sharedStops(it, initial.id, usage) } }.fold(
            { SharedStopsLoadState(it).also { _ -> cache.saveSharedStops(tenantId, initial.id, usage, it) } },
            { error -> cache.sharedStops(tenantId, initial.id, usage)?.let { SharedStopsLoadState(it.value, error.userFacingMessage(), true, it.savedAtUtc) } ?: SharedStopsLoadState(error = error.userFacingMessage()) },
        )
    }
    val current = student.value
    val points = profile.value
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(AppSpacing.lg), verticalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
        AppBackHeader(parentCopy("رجوع"), { navigate(Route.Shell) })
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(AppRadius.lg), color = MaterialTheme.colorScheme.surfaceVariant) {
            Column(Modifier.padding(AppSpacing.lg), verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
                Text(current.fullName, style = MaterialTheme.typography.titleLarge)
                // Joins whichever of grade, section and school name exist: grade "5", no section
                // and school "A" give "5 · A"; nothing is shown when all are missing.
                listOfNotNull(current.grade, current.section, current.schoolName).joinToString(" · ").takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                current.transport?.studentStatus?.let { Text(transportText(it), color = transportStatusColor(it), style = MaterialTheme.typography.labelLarge) }
                current.transport?.vehicleName?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                if (journeyLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (current.transport?.canTrack == true) Button({ navigate(Route.Live(current)) }, Modifier.fillMaxWidth()) { Text(parentCopy("تتبع مباشر")) }
            }
        }
        when {
            // The skeleton shows only while no points are known; once points exist, a failed
            // refresh leaves them on screen.
            points == null && pointsLoading.value -> TransportPointSkeleton()
            points == null -> {
                Text(pointsError.value.orEmpty(), color = MaterialTheme.colorScheme.error)
                TextButton({ pointsRequest.intValue++ }, content = AppComposables.retryPointsText)
            }
            else -> {
                if (pointsOffline.value) Text(parentCopy("لا يوجد اتصال؛ تُعرض آخر نقاط محفوظة."), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                val currentPoints = points.points.filter { it.isCurrent }
                currentPoints.forEach { point ->
                    val edit = { navigate(Route.Point(current, point, points.revision, listOf("Pickup", "DropOff").indexOf(point.usage).let { if (it < 0) 3 else it + 1 })) }
                    TransportPointDetails(point, current.fullName, schoolMarker.value, edit.takeIf { !pointsOffline.value })
                }
                // The change request appears only online and only when no current point has type
                // "Home".
                if (!pointsOffline.value && currentPoints.none { it.type == "Home" }) TransportPointChangeRequest { navigate(Route.Point(current, revision = points.revision)) }
                listOf("Pickup", "DropOff").forEach { usage ->
                    TextButton({ pickerUsage.value = usage }, enabled = !pointsOffline.value) { Text("${parentCopy("SharedStop".transportPointTypeLabel())} — ${parentCopy(usage.transportPointUsageLabel())}") }
                }
                TransportPointHistory(points.points.filter { !it.isCurrent })
            }
        }
    }
    // Dismissing or closing sets pickerUsage to null, which removes this dialog and makes the
    // stops effect return early.
    pickerUsage.value?.let { usage ->
        val state = sharedStops[usage]
        AlertDialog(
            onDismissRequest = { pickerUsage.value = null },
            confirmButton = { TextButton({ pickerUsage.value = null }, content = AppComposables.closeText) },
            title = { Text(parentCopy(usage.transportPointUsageLabel())) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    state?.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    val stops = state?.stops
                    when {
                        // No entry for this usage yet, so its first fetch is still running.
                        state == null -> CircularProgressIndicator()
                        // A failed fetch with no cache leaves stops null; retry bumps the effect's
                        // second key.
                        stops == null -> TextButton({ sharedStopsRequest.intValue++ }, content = AppComposables.retrySharedStopsText)
                        else -> LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                            items(stops.size, SharedStopPickerKey({ (it as GuardianSharedTransportStop).id }, stops), SharedStopPickerContentType(SharedStopPickerNullContentType, stops)) { SharedStopPickerItem(stops, usage, selectingSharedStop.value, state.fromCache, pendingSelection, it) }
                        }
                    }
                }
            },
        )
    }
    pendingSelection.value?.let { stop ->
        AlertDialog(
            onDismissRequest = { pendingSelection.value = null },
            confirmButton = {
                TextButton({
                    // If the picker closed meanwhile there is no usage, and the tap does nothing.
                    val usage = pickerUsage.value ?: return@TextButton
                    // Clearing the pending stop closes this dialog; the in-flight marker is set
                    // before the request so items can show it at once.
                    pendingSelection.value = null
                    selectingSharedStop.value = "$usage:${stop.id}"
                    scope.launch {
                        // A failure keeps the stops already loaded for this usage and only
                        // replaces their error, worded for a change request.
                        runCatching { session.authorized(tenantId) { token -> selectSharedStop(api, usage, stop, student, token) } }
                            .onFailure { error -> sharedStops[usage] = sharedStops[usage]?.copy(error = error.userFacingMessage(GuardianErrorContext.Mutation)) ?: SharedStopsLoadState(error = error.userFacingMessage(GuardianErrorContext.Mutation)) }
                        // Runs whether or not the selection succeeded: the marker is cleared and
                        // both stops and points are fetched again.
                        selectingSharedStop.value = null
                        sharedStopsRequest.intValue++
                        pointsRequest.intValue++
                    }
                }, content = AppComposables.chooseText)
            },
            dismissButton = { TextButton({ pendingSelection.value = null }, content = AppComposables.closeText) },
            title = AppComposables.confirmSharedStopTitle,
            text = AppComposables.confirmSharedStopText,
        )
    }
}
