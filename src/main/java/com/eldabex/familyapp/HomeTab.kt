/*
 * Builds the guardian's home screen as one lazy list. The list has a navy header, an optional
 * offline line, and then one of two things: a loading, error or empty state, or the
 * exceptional-trip cards, the absence-request card and one status card per child. HomeTab keeps
 * two pieces of local state. The first is a flag that swaps the whole list for the absence request
 * screen. The second is the dashboard result, which a launched effect reloads whenever the student
 * list or the journey invalidation revision changes. Status cards depend on that result and show a
 * skeleton until it arrives; the other composables here are the pieces the list renders, plus a
 * mapper from status codes to Arabic labels.
 */
package com.eldabex.familyapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.eldabex.familyapp.data.dashboard.GuardianHomeDashboardLoader
import com.eldabex.familyapp.data.dashboard.GuardianHomeDashboardResult
import com.eldabex.familyapp.data.dashboard.GuardianHomeStudentInsight
import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.eldabex.familyapp.notifications.StudentJourneyInvalidation
import com.eldabex.familyapp.ui.theme.AppColorTokens
import com.eldabex.familyapp.ui.theme.AppRadius
import com.eldabex.familyapp.ui.theme.AppSpacing

/**
 * Home: a hero leading to the children, exceptional trips, the absence request and each child's
 * latest status. The absence request opens in place of the list.
 */
@Composable
internal fun HomeTab(
    students: List<StudentSummary>,
    loading: Boolean,
    savedAtUtc: String?,
    error: String?,
    onRetry: () -> Unit,
    onViewChildren: () -> Unit,
    navigate: (Route) -> Unit,
) {
    // Held only in composition. While it is true the whole tab is replaced by the absence screen,
    // and that screen's close callback sets it back to false.
    var absenceOpen by remember { mutableStateOf(false) }
    // Null until the first successful load. A failed load leaves the previous value in place, so
    // the status section keeps showing older insights or the skeleton.
    var dashboard by remember { mutableStateOf<GuardianHomeDashboardResult?>(null) }
    // Each new revision restarts the effect below, which reloads the dashboard even when the
    // student list itself has not changed.
    val journeyRevision by StudentJourneyInvalidation.revision.collectAsState()
    // Keyed on both the list and the revision, so a change to either cancels a load still running
    // and starts a fresh one.
    LaunchedEffect(students, journeyRevision) {
        // With no students nothing is loaded, and the dashboard keeps whatever it last held.
        if (students.isNotEmpty()) {
            // A new loader is built from the shared session, api and cache on every run. Anything
            // it throws is swallowed, and the previous dashboard stays on screen.
            runCatching { GuardianHomeDashboardLoader(GuardianAppComposition.session, GuardianAppComposition.api, GuardianAppComposition.cache).load(students) }
                .onSuccess { dashboard = it }
        }
    }
    // Early return: while the absence request is open, none of the list below composes. Closing it
    // rebuilds the list from the same remembered dashboard.
    if (absenceOpen) return TransportAbsenceScreen(students) { absenceOpen = false }
    // Shared by the exceptional-trip cards and the status cards, so both open the same detail
    // route for a child.
    val open: (StudentDetails) -> Unit = { navigate(Route.Detail(it)) }
    // Offline, the time of the oldest saved data shown.
    val offlineSavedAt = savedAtUtc ?: dashboard?.takeIf { it.fromCache }?.savedAtUtc
    LazyColumn(contentPadding = PaddingValues(AppSpacing.lg), verticalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
        item {
            Surface(color = AppColorTokens.Navy, shape = RoundedCornerShape(AppRadius.lg)) {
                Column(Modifier.fillMaxWidth().padding(AppSpacing.lg)) {
                    Text("أبناؤك اليوم", color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    TextButton(onClick = onViewChildren, content = AppComposables.viewChildrenText)
                }
            }
        }
        // The caller's savedAtUtc takes priority. The dashboard's timestamp is used only when that
        // dashboard came from cache, so a dashboard fresh from the network adds no offline line.
        if (offlineSavedAt != null) item {
            Text(
                "لا يوجد اتصال. تعرض بيانات محفوظة من ${localTime(offlineSavedAt)}",
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(AppRadius.sm)).padding(AppSpacing.md),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        when {
            // Branches are checked in order. With no students, a load in progress shows the
            // skeleton even if an older error is still set; the error card appears only once
            // loading is false.
            students.isEmpty() && loading -> item(content = AppComposables.homeSkeletonItem)
            students.isEmpty() && error != null -> item { HomeStateCard(Icons.Default.CloudOff, "تعذر تحميل البيانات", error, onRetry) }
            // No students, not loading and no error: the no-children item.
            students.isEmpty() -> item(content = AppComposables.noChildrenItem)
            else -> {
                // Only children whose transport is flagged exceptional get a card here. A null
                // transport or a null flag counts as not exceptional.
                homeStudentItems(students.filter { it.transport?.isExceptional == true }, open)
                item {
                    // The absence card appears whenever there is at least one student, whatever
                    // state the dashboard is in.
                    Surface(
                        onClick = { absenceOpen = true },
                        shape = RoundedCornerShape(AppRadius.lg),
                        color = MaterialTheme.colorScheme.primaryContainer,
                        content = AppComposables.absenceRequestCardContent,
                    )
                }
                // Insights are narrowed to children in the current list, so a dashboard loaded for
                // an older list never shows a child who is no longer there. Example: students A
                // and B, with insights for A, B and C, give cards for A and B only.
                val insights = dashboard?.insights?.filter { insight -> students.any { it.id == insight.student.id } }
                // Null means no dashboard yet and shows a skeleton. An empty filtered list is
                // passed on and is not treated as loading.
                if (insights == null) item(content = AppComposables.statusSkeletonItem)
                else homeLazyInsightItems(insights, open)
            }
        }
    }
}

/**
 * Loading placeholder made of two status skeletons, spaced like the list's cards.
 */
@Composable
internal fun GuardianHomeSkeleton() {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
        repeat(2) { GuardianStatusSkeleton() }
    }
}

/**
 * Status-card placeholder: two grey bars, at half and at 80% of the card width.
 */
@Composable
internal fun GuardianStatusSkeleton() {
    Column(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(AppRadius.md)).padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        Box(Modifier.fillMaxWidth(0.5f).height(18.dp).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(AppRadius.sm)))
        Box(Modifier.fillMaxWidth(0.8f).height(14.dp).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(AppRadius.sm)))
    }
}

/**
 * An empty or failed state; retry, when given, adds a retry button.
 */
@Composable
internal fun HomeStateCard(icon: ImageVector, title: String, message: String, retry: (() -> Unit)?) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(
            Modifier.fillMaxWidth().padding(AppSpacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        ) {
            // The icon has no content description, so screen readers skip it and the title carries
            // the meaning.
            Icon(icon, contentDescription = null, modifier = Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary)
            Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            // A null retry renders no button, leaving a card with only a message.
            if (retry != null) TextButton(onClick = retry) { Text("إعادة المحاولة") }
        }
    }
}

/**
 * A child's latest status, its time, the last seven days' counts, and a marker when the trip
 * history couldn't be loaded.
 */
@Composable
internal fun GuardianLatestStatusCard(insight: GuardianHomeStudentInsight, onClick: () -> Unit) {
    // The whole card is the tap target; the caller decides where it leads.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(AppSpacing.lg), verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
            Text(insight.student.fullName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(guardianStatusText(insight.statusCode), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            // The update line is dropped entirely when the insight has no status timestamp.
            insight.statusAtUtc?.let { Text("آخر تحديث: ${localTime(it)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            // The seven-day counts are printed as given, zeros included.
            Text(
                "آخر 7 أيام: ${insight.completedTripCount} رحلات مكتملة · ${insight.boardingCount} صعود · ${insight.exitCount} نزول",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // This marker is added below the counts; the counts are still shown when it appears.
            if (insight.historyUnavailable) Text("تعذر تحميل سجل الرحلات", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun ExceptionalTripCard(student: StudentSummary, onClick: () -> Unit) {
    // The error container colour sets exceptional trips apart from the surface-coloured status
    // cards.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Column(Modifier.padding(AppSpacing.lg), verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
            Text("رحلة استثنائية", color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
            Text(student.fullName, style = MaterialTheme.typography.titleMedium)
            // The transport name line is skipped when the transport or its display name is null.
            student.transport?.displayName?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            student.transport?.studentStatus?.let { transportStatusLabel(it) }
        }
    }
}

/**
 * The Arabic text of a status code from deriveGuardianHomeInsight.
 */
private fun guardianStatusText(code: String): String = when (code) {
    "DROPPED_OFF" -> "تم إنزاله"
    "NEEDS_ATTENTION" -> "يحتاج إلى متابعة"
    "ABSENT" -> "غائب"
    "ARRIVED_SCHOOL" -> "وصل إلى المدرسة"
    "ARRIVED_DROPOFF" -> "وصل إلى نقطة النزول"
    "TRIP_COMPLETED" -> "اكتملت الرحلة"
    "TRIP_ARRIVED_SCHOOL" -> "وصلت الرحلة إلى المدرسة"
    "TRIP_RETURNED" -> "عادت رحلة العودة"
    "ON_BOARD_TO_SCHOOL" -> "في الحافلة إلى المدرسة"
    "ON_BOARD_FROM_SCHOOL" -> "في الحافلة من المدرسة"
    "ON_BOARD" -> "في الحافلة"
    "OUTBOUND_ACTIVE" -> "رحلة الذهاب جارية"
    "RETURN_ACTIVE" -> "رحلة العودة جارية"
    "TRIP_ACTIVE" -> "الرحلة جارية"
    else -> "لا يوجد نشاط حديث"
}
