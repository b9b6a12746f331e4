/*
 * Shows one past transport run of a child. HistoricalTripScreen loads the run's details through
 * the session and api held by GuardianAppComposition, and HistoricalTripDetails draws them as a
 * card, a line about where the child got off, and a map. The load state lives in remembered state
 * holders, and a retry bumps a counter that starts the load again. Back, whether from the system
 * or from the header, goes to the shell route.
 */
package com.eldabex.familyapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.eldabex.familyapp.data.api.userFacingMessage
import com.eldabex.familyapp.data.models.HistoricalTransportLocation
import com.eldabex.familyapp.data.models.TransportRunDetails
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.eldabex.familyapp.ui.components.navigation.AppBackHeader
import com.eldabex.familyapp.ui.text.isolateLeftToRightWhenNeeded
import com.eldabex.familyapp.ui.theme.AppSpacing
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberMarkerState
import kotlin.math.roundToInt

/**
 * A past trip of one child, loaded from the server; back returns to the shell.
 */
@Composable
internal fun HistoricalTripScreen(route: Route.Historical, navigate: (Route) -> Unit) {
    // These holders are remembered without keys, so they survive recomposition. They are reset
    // only when the screen leaves the composition.
    val details = remember { mutableStateOf<TransportRunDetails?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // This is the retry counter. It is one of the effect's keys, so any change to it relaunches
    // the load.
    val attempt = remember { mutableIntStateOf(0) }
    BackHandler { navigate(Route.Shell) }
    // A new route or a retry cancels any load still running and starts another. details is never
    // cleared here, so a reload keeps showing the previous trip until the new one arrives.
    LaunchedEffect(route, attempt.intValue) {
        loading.value = true
        error.value = null
        runCatching {
            // A null tenantId makes checkNotNull throw inside runCatching, so it ends in the error
            // state instead of escaping.
            GuardianAppComposition.session.authorized(checkNotNull(route.student.tenantId)) { token ->
                loadTransportRunDetails(token, GuardianAppComposition.api, route.student, route.transportRunId)
            }
        }.onSuccess { details.value = it }.onFailure { error.value = it.userFacingMessage() }
        // This runs after either outcome, so the retry card can appear only once the attempt has
        // finished.
        loading.value = false
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        AppBackHeader(title = parentCopy("رجوع"), onBack = { navigate(Route.Shell) })
        Text("تفاصيل الرحلة", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text(route.student.fullName, color = MaterialTheme.colorScheme.onSurfaceVariant)
        val trip = details.value
        // Loaded details win over the loading flag, which in turn wins over the retry card. For
        // example, a first load that fails leaves details null and loading false, so the retry
        // card shows, and orEmpty gives it "" if no message was set.
        when {
            trip != null -> HistoricalTripDetails(trip)
            loading.value -> Card(content = { AppComposables.tripLoadingSkeleton() })
            else -> TransportHistoryRetry(error.value.orEmpty()) { attempt.intValue += 1 }
        }
    }
}

/**
 * Renders one loaded run: a card of the trip's facts, then a line about the exit location, then a
 * map when there is a point to show.
 */
@Composable
private fun HistoricalTripDetails(trip: TransportRunDetails) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(AppSpacing.lg), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            Text(
                "${isolateLeftToRightWhenNeeded(trip.serviceDate)} · ${transportDirectionText(trip.direction)}",
                fontWeight = FontWeight.Bold,
            )
            Text("حالة الرحلة: ${transportText(trip.runStatus)}")
            Text("حالة الطالب: ${transportText(trip.studentState)}", color = transportStatusColor(trip.studentState))
            // Times are shown as local HH:mm through localTime. A missing time shows a dash, and
            // text that does not parse is shown unchanged.
            Text("وقت الصعود: ${trip.boardedAtUtc?.let(::localTime) ?: "—"}")
            Text("وقت النزول: ${trip.exitedAtUtc?.let(::localTime) ?: "—"}")
            // Optional fields add their row only when present.
            trip.vehicleName?.let { Text("المركبة: ${isolateLeftToRightWhenNeeded(it)}") }
            trip.transportAbsence?.let { absence ->
                Text("اعتذار عن النقل: ${transportAbsenceScopeText(absence.scope)}")
                absence.reason?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
    val assessment = trip.exitLocationAssessment
    // Outside the stop is checked before verification being unavailable, so a run with both flags
    // true shows only the first message. A null assessment shows no line. Distances are rounded to
    // whole metres, for example 123.6 becomes 124.
    when {
        assessment?.isOutsidePlannedStop == true -> Text(
            "نزل الطالب خارج نقطة النزول المخططة: على بعد ${assessment.distanceMeters?.roundToInt()} م " +
                "(الحد المسموح ${assessment.thresholdMeters?.roundToInt()} م).",
            color = MaterialTheme.colorScheme.error,
        )
        assessment?.isVerificationUnavailable == true ->
            Text("تعذر التحقق من موقع النزول.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        assessment != null -> Text("نزل الطالب عند نقطة النزول المخططة.")
    }
    val exit = trip.actualExitLocation
    // The planned drop-off falls back to the assessment's planned target when the trip itself has
    // none.
    val planned = trip.plannedDropOff ?: assessment?.plannedTarget
    (exit ?: planned)?.let { center ->
        val camera = rememberCameraPositionState { position = CameraPosition.fromLatLngZoom(center.latLng(), 16f) }
        // The map appears only if the exit point or the planned point exists. It starts centred on
        // the exit point, or else on the planned one, at zoom 16, and rememberCameraPositionState
        // keeps that position across recompositions.
        GoogleMap(modifier = Modifier.fillMaxWidth().height(220.dp), cameraPositionState = camera) {
            // Each marker is drawn only for a point that exists, so a run may show one marker or
            // two.
            exit?.let { Marker(state = rememberMarkerState(position = it.latLng()), title = "موقع النزول الفعلي") }
            planned?.let { Marker(state = rememberMarkerState(position = it.latLng()), title = "نقطة النزول المخططة") }
        }
    }
}

private fun HistoricalTransportLocation.latLng() = LatLng(latitude, longitude)
