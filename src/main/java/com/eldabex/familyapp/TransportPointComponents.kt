/*
 * Builds the Compose pieces of a transport-point screen from GuardianServicePoint data: a detail
 * card, a history list, a location-permission banner, a small map, a change-request button and a
 * loading skeleton. The detail card and history turn the point's raw type, usage, source and
 * status strings into display text through the String extensions at the end of the file. The
 * detail card embeds TransportPointMap. Before display, timestamps go through
 * transportPointLocalTime, so raw instants are never shown. Most visible text passes through
 * parentCopy before it is drawn.
 */
package com.eldabex.familyapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.eldabex.familyapp.data.models.GuardianServicePoint
import com.eldabex.familyapp.ui.theme.AppColorTokens
import com.eldabex.familyapp.ui.theme.AppRadius
import com.eldabex.familyapp.ui.theme.AppSpacing
import com.eldabex.familyapp.ui.theme.AppTouchTargets
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Card for one point. The edit button appears only when the type is exactly "Home" and a callback
 * is given. The status line uses the success colour only for "Confirmed"; every other status gets
 * the same muted label. The embedded map is built with listOfNotNull, so a null schoolMarker
 * leaves a single marker. The map is always passed interactive = false, so it cannot be panned or
 * zoomed.
 */
@Composable
fun TransportPointDetails(point: GuardianServicePoint, studentName: String, schoolMarker: TransportPointMarker? = null, onEdit: (() -> Unit)? = null) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(AppRadius.lg), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(AppSpacing.lg), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(40.dp).background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(AppRadius.md)), contentAlignment = Alignment.Center) { Icon(Icons.Default.LocationOn, null, tint = MaterialTheme.colorScheme.primary) }
                Spacer(Modifier.width(AppSpacing.sm))
                Text(parentCopy(point.usage.transportPointUsageLabel()), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                if (point.type == "Home" && onEdit != null) TextButton(onClick = onEdit, Modifier.height(AppTouchTargets.minimum)) { Text(parentCopy("تحديث النقطة")) }
            }
            Text(parentCopy(if (point.status == "Confirmed") "نقطة النقل الحالية" else "غير حالية"), style = MaterialTheme.typography.labelSmall, color = if (point.status == "Confirmed") AppColorTokens.Success else MaterialTheme.colorScheme.onSurfaceVariant)
            Text(parentCopy(point.type.transportPointTypeLabel()), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The point's own marker goes first because TransportPointMap centres its camera on
            // the first marker. Putting the school first would centre the map on the school
            // instead.
            TransportPointMap(listOfNotNull(TransportPointMarker(point.id, point.latitude, point.longitude, "${point.usage.transportPointUsageLabel()} — $studentName", point.usage), schoolMarker), Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(AppRadius.md)), false)
            // A null, empty or whitespace-only description adds no Text at all, so no blank row
            // takes space in the column.
            point.description?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            if (point.type == "SharedStop") Text(parentCopy("قد يستخدم هذه النقطة عدة طلاب. لا تظهر بيانات الطلاب الآخرين."), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // There are two fallbacks. A null updatedAtUtc shows the "not available" label here. A
            // string that is present but cannot be parsed gets the fallback from
            // transportPointLocalTime instead.
            Text("${parentCopy(point.source.transportPointSourceLabel())} · ${point.updatedAtUtc?.transportPointLocalTime()?.let { parentCopy(it) } ?: parentCopy("آخر تحديث غير متاح")}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * An empty list returns before emitting anything, so not even the heading appears. Each entry
 * shows its usage label and its local update time, falling back to a label when the time is null.
 */
@Composable
fun TransportPointHistory(points: List<GuardianServicePoint>) {
    if (points.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm), horizontalAlignment = Alignment.Start) {
        Text(parentCopy("السجل"), style = MaterialTheme.typography.titleMedium)
        points.forEach { item ->
            Surface(shape = RoundedCornerShape(AppRadius.md), color = MaterialTheme.colorScheme.surfaceVariant) {
                Column(Modifier.fillMaxWidth().padding(AppSpacing.md), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(item.usage.transportPointUsageLabel(), style = MaterialTheme.typography.labelLarge)
                    Text(item.updatedAtUtc?.transportPointLocalTime()?.let { parentCopy(it) } ?: parentCopy("غير متوفر"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

@Composable
fun LocationPermissionMessage(state: LocationPermissionState) {
    // Only four states produce a message. Any other state maps to null, and the elvis return exits
    // without drawing a banner.
    val message = when (state) {
        LocationPermissionState.Requesting -> "جارٍ تحديد موقعك الحالي…"
        LocationPermissionState.Denied -> "لم تُمنح صلاحية الموقع. يمكنك اختيار النقطة يدويًا من الخريطة."
        LocationPermissionState.GpsDisabled -> "خدمة الموقع (GPS) متوقفة. شغّلها أو اختر النقطة يدويًا من الخريطة."
        LocationPermissionState.Unavailable -> "تعذر تحديد موقعك الآن. اختر النقطة يدويًا من الخريطة."
        else -> null
    } ?: return
    // Requesting is shown as informational in primary colours, while each failure state uses the
    // error container. The text colour below must stay paired with the same condition so it
    // remains legible.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(AppRadius.md), color = if (state == LocationPermissionState.Requesting) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.errorContainer) {
        Text(parentCopy(message), Modifier.padding(AppSpacing.md), color = if (state == LocationPermissionState.Requesting) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Small map of the given markers, centred on the first; gestures only when interactive.
 */
@Composable
fun TransportPointMap(markers: List<TransportPointMarker>, modifier: Modifier, interactive: Boolean) {
    // With an empty list no map is composed, so the caller's modifier and its height reserve no
    // space.
    val first = markers.firstOrNull() ?: return
    // The camera state is remembered by the first marker's coordinates only. When those change,
    // the map re-centres at zoom 15. Changes to other markers, or new labels, keep the current
    // camera, including any position the user has panned to.
    val camera = remember(first.latitude, first.longitude) { CameraPositionState(CameraPosition.fromLatLngZoom(LatLng(first.latitude, first.longitude), 15f)) }
    // Rotation, tilt, zoom buttons and the map toolbar are always off. Only scroll and pinch-zoom
    // follow the interactive flag.
    GoogleMap(modifier, cameraPositionState = camera, uiSettings = MapUiSettings(scrollGesturesEnabled = interactive, zoomGesturesEnabled = interactive, rotationGesturesEnabled = false, tiltGesturesEnabled = false, zoomControlsEnabled = false, mapToolbarEnabled = false), mapViewFactory = TransportPointMapViewFactory) {
        markers.forEach { Marker(MarkerState(LatLng(it.latitude, it.longitude)), title = it.label, snippet = it.snippet) }
    }
}

@Composable
fun TransportPointChangeRequest(onClick: () -> Unit) {
    // The content is declared with a RowScope receiver, so it can only be invoked as content
    // inside a Row-based slot.
    OutlinedButton(onClick, Modifier.fillMaxWidth()) {
        Text(parentCopy("طلب تعديل الموقع"))
    }
}

/**
 * Grey placeholder shapes shown while loading: a 180dp map block, a 42dp icon square, and two
 * rounded bars of 160×16dp and 110×12dp for title and subtitle.
 */
@Composable
fun TransportPointSkeleton() {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm), horizontalAlignment = Alignment.Start) {
        Box(Modifier.fillMaxWidth().height(180.dp).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(AppRadius.md)))
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalAlignment = Alignment.Top) {
            Box(Modifier.size(42.dp).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(AppRadius.md)))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Box(Modifier.width(160.dp).height(16.dp).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(AppRadius.full)))
                Box(Modifier.width(110.dp).height(12.dp).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(AppRadius.full)))
            }
        }
    }
}

/**
 * Matching is exact and case-sensitive. "Home", an unknown value or a differently cased
 * "sharedstop" all get the second label.
 */
fun String.transportPointTypeLabel(): String = if (this == "SharedStop") "نقطة تجمع" else "منزل أو موقع خاص"

/**
 * Only the exact strings "Pickup" and "DropOff" get their own label. Any other value, including an
 * empty string or an unknown one, falls through to the last label.
 */
fun String.transportPointUsageLabel(): String = when (this) {
    "Pickup" -> "نقطة الذهاب إلى المدرسة"
    "DropOff" -> "نقطة العودة من المدرسة"
    else -> "للذهاب والعودة"
}

/**
 * Only "SchoolStaff" and "Supervisor" are recognised. Every other value, including unexpected
 * ones, is attributed to the default last label.
 */
fun String.transportPointSourceLabel(): String = when (this) {
    "SchoolStaff" -> "المدرسة"
    "Supervisor" -> "المشرفة"
    else -> "ولي الأمر"
}

// Formats an ISO instant as HH:mm in the device time zone; unparsable input gets a fallback label.
private fun String.transportPointLocalTime(): String {
    // Instant.parse throws on input that is not an ISO-8601 instant, and runCatching turns that
    // into the fallback instead of a crash. A parsed UTC instant is shifted into the device zone
    // first. For example, a 05:30 UTC value on a device at UTC+3 becomes hour 8, minute 30 and
    // prints "08:30", with %02d zero-padding single digits.
    return runCatching {
        val time = Instant.parse(this).toLocalDateTime(TimeZone.currentSystemDefault())
        "%02d:%02d".format(time.hour, time.minute)
    }.getOrElse { "وقت غير متاح" }
}
