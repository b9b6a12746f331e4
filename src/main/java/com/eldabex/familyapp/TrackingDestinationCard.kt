/*
 * Builds a card showing the current destination and a one-line summary of live route progress,
 * with Arabic or English text chosen from the parent language setting. The composable reads the
 * language, shows the destination title and an optional marker label, then passes the progress
 * line to routeProgressMessage, which maps each RouteProgressState to a message. Only the Ready
 * state can produce a distance figure, and the card adds its disclaimer line only in that state.
 * Both helpers choose Arabic when the language code starts with "ar", ignoring case.
 */
package com.eldabex.familyapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldabex.familyapp.ui.theme.AppSpacing
import java.util.Locale

@Composable
internal fun TrackingDestinationCard(
    presentation: LiveTrackingMapPresentation,
    progress: LiveRouteProgress
) {
    // Reading the composition local here means the card recomposes with new text whenever the
    // provided language value changes.
    val language = LocalParentLanguage.current
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.primaryContainer
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(AppSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(
                    Icons.Default.LocationOn,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onPrimaryContainer
                )
                // The weight lets this column take the row width left after the icon, so a long
                // destination title wraps instead of pushing the icon off the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        localized(language, "الوجهة الحالية", "Current destination"),
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        presentation.destinationTitle,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
            // The marker label line is drawn only when the presentation has a destination marker;
            // with null, nothing takes its place.
            presentation.destinationMarker?.let {
                Text(it.label, style = MaterialTheme.typography.bodyMedium)
            }
            Text(
                routeProgressMessage(progress, language),
                style = MaterialTheme.typography.bodySmall
            )
            // This uses the same Ready check that routeProgressMessage uses for distance text. It
            // still shows when Ready has no remaining distance and the message says the distance
            // is unavailable.
            if (progress.state == RouteProgressState.Ready) {
                Text(
                    localized(
                        language,
                        "المسافة تقريبية على المسار المخطط؛ لا تشمل تقدير وقت الوقفات أو الازدحام.",
                        "Approximate distance along the planned route; no stop or traffic ETA is available."
                    ),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * The Arabic flag is worked out once and passed to localizedByFlag for every branch. Because this
 * when is used as an expression with no else, the compiler rejects it if a state is left
 * unhandled.
 */
internal fun routeProgressMessage(progress: LiveRouteProgress, language: String): String {
    val arabic = language.startsWith("ar", ignoreCase = true)
    return when (progress.state) {
        RouteProgressState.Ready -> {
            // When remainingMeters is null, the elvis return exits the whole function with the
            // unavailable message, so no distance is formatted.
            val meters = progress.remainingMeters ?: return localizedByFlag(
                arabic,
                "المسافة غير متاحة",
                "Distance unavailable"
            )
            // Below 50 m no number is shown; the message leaves arrival to the trip status.
            if (meters < 50.0) {
                return localizedByFlag(
                    arabic,
                    "الحافلة قرب النقطة المخططة؛ الوصول \u064a\u064f\u0624\u0643\u0651\u064e\u062f من حالة الرحلة.",
                    "Bus near the planned point; arrival is confirmed by trip status."
                )
            }
            // From 1 km up, the value is shown in kilometres with one decimal, for example 1234.0
            // becomes "1.2 km"; Locale.ROOT keeps a dot as the separator on any device locale.
            // Below that, the value is truncated down to tens, for example 347.0 gives 34.7, then
            // 34, then "340 m".
            val distance = if (meters >= 1_000) {
                String.format(Locale.ROOT, "%.1f", meters / 1_000) +
                        localizedByFlag(arabic, " كم", " km")
            } else {
                ((meters / 10).toInt() * 10).toString() +
                        localizedByFlag(arabic, " م", " m")
            }
            localizedByFlag(
                arabic,
                "\u0645\u062a\u0628\u0642\u064d تقريبًا $distance على المسار المخطط",
                "About $distance remaining on the planned route"
            )
        }
        RouteProgressState.NoDestination -> localizedByFlag(
            arabic,
            "إحداثيات الوجهة غير متاحة؛ الرمادي هو خطة الرحلة، وليس الطريق المتبقي للطالب.",
            "Destination coordinates unavailable; grey shows the trip plan, not the student's remaining route."
        )
        RouteProgressState.NoLocation -> localizedByFlag(
            arabic,
            "بانتظار موقع الحافلة لحساب الجزء المتبقي من المسار.",
            "Waiting for the bus location to show the remaining route."
        )
        RouteProgressState.StaleLocation -> localizedByFlag(
            arabic,
            "موقع الحافلة غير محدث؛ التقدّم والمتابعة التلقائية متوقفان مؤقتًا.",
            "Bus location is stale; route progress and automatic following are paused."
        )
        RouteProgressState.InaccurateLocation -> localizedByFlag(
            arabic,
            "دقة الموقع غير كافية لتحديد التقدّم على المسار.",
            "Location accuracy is insufficient to determine route progress."
        )
        RouteProgressState.Disconnected -> localizedByFlag(
            arabic,
            "نعرض أجزاء المسار المخطط المتاحة دون وصل الفجوات أو تقدير مسافة متبقية.",
            "Showing available planned route sections without connecting gaps or estimating remaining distance."
        )
        RouteProgressState.NoRoute -> localizedByFlag(
            arabic,
            "المسار التفصيلي غير متاح؛ نعرض المواقع فقط دون وصلها بخط مستقيم.",
            "Detailed route unavailable; showing locations without inventing straight-line connections."
        )
        // These three states share one message because in each of them the reported position
        // cannot be confidently placed on the planned route.
        RouteProgressState.OffRoute,
        RouteProgressState.Ambiguous,
        RouteProgressState.DestinationBehind -> localizedByFlag(
            arabic,
            "تعذّرت مطابقة الموقع بالمسار المخطط بثقة؛ نعرض الموقع الفعلي دون تخمين طريق جديد.",
            "Cannot confidently match this location to the plan; showing the reported position without guessing a new route."
        )
    }
}

/**
 * This derives the Arabic choice from the language code on each call, for the composable's single
 * lookups.
 */
private fun localized(language: String, arabic: String, english: String): String =
    if (language.startsWith("ar", ignoreCase = true)) arabic else english

/**
 * This takes a flag that is already computed, so routeProgressMessage avoids repeating the prefix
 * check in every branch.
 */
private fun localizedByFlag(isArabic: Boolean, arabic: String, english: String): String =
    if (isArabic) arabic else english
