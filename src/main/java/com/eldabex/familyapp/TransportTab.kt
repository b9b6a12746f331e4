/*
 * Shows a chip per child and that child's past trips, fetched one page at a time, with skeleton,
 * empty, retry and offline states. loadTransportHistory starts each fetch. It cancels the previous
 * job and bumps a generation number, so only the newest request may write results. A snapshot flow
 * over the list's scroll position feeds TransportTabHistoryCollector, and the footer retry asks
 * for the next page. Only the first page is cached; a failed first-page fetch falls back to that
 * copy and shows when it was saved.
 */
package com.eldabex.familyapp

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.api.userFacingMessage
import com.eldabex.familyapp.data.cache.GuardianOfflineCache
import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.data.models.StudentTransportRunHistoryItem
import com.eldabex.familyapp.data.models.mergeStudentTransportRunHistory
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.eldabex.familyapp.data.session.GuardianSessionManager
import com.eldabex.familyapp.data.transport.transportRunHistoryDisplay
import com.eldabex.familyapp.ui.text.contentTextDirection
import com.eldabex.familyapp.ui.text.isolateLeftToRightWhenNeeded
import com.eldabex.familyapp.ui.theme.AppRadius
import com.eldabex.familyapp.ui.theme.AppSpacing
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The shell's Transport tab: a chip per child and that child's past trips, ten a page.
 */
@Composable
internal fun TransportTab(students: List<StudentSummary>, navigate: (Route) -> Unit) {
    val session = GuardianAppComposition.session
    val api = GuardianAppComposition.api
    val cache = GuardianAppComposition.cache
    val scope = rememberCoroutineScope()
    val language = LocalParentLanguage.current
    val selectedStudentId = remember { mutableStateOf<String?>(null) }
    // Falls back to the first child while nothing is chosen; loadTransportHistory then stores that
    // child's id, fixing the choice.
    val selectedStudent = students.firstOrNull { it.id == selectedStudentId.value } ?: students.firstOrNull()
    val history = remember { mutableStateOf(emptyList<StudentTransportRunHistoryItem>()) }
    val page = remember { mutableIntStateOf(0) }
    val hasNext = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // Starts true so skeleton rows show before the first page arrives.
    val historyLoading = remember { mutableStateOf(true) }
    val historyError = remember { mutableStateOf<String?>(null) }
    // Set only when the shown trips came from the cache; it also hides the end-of-list marker.
    val offlineSavedAt = remember { mutableStateOf<String?>(null) }
    // Each load takes the next number, and a result is applied only while its number is still the
    // latest.
    val historyGeneration = remember { mutableIntStateOf(0) }
    // The latest fetch job; the next load cancels it, and the disposer below receives this holder.
    val historyRequest = remember { mutableStateOf<Job?>(null) }
    // A tapped trip waits here until the effect below navigates to it.
    val selectedHistory = remember { mutableStateOf<Pair<StudentSummary, StudentTransportRunHistoryItem>?>(null) }
    val listState = rememberLazyListState()
    // Rebuilt on every composition, so each call uses the child selected at that moment.
    val load = { targetPage: Int, replaceHistory: Boolean ->
        loadTransportHistory(
            selectedStudent = selectedStudent, scope = scope, selectedStudentId = selectedStudentId,
            historyLoading = historyLoading, loadingMore = loadingMore, hasNext = hasNext,
            offlineSavedAt = offlineSavedAt, historyGeneration = historyGeneration, historyRequest = historyRequest,
            historyError = historyError, session = session, api = api, cache = cache, history = history, page = page,
            targetPage = targetPage, replaceHistory = replaceHistory,
        )
    }
    // A new child id, including the first one, loads page 1 and replaces the list.
    LaunchedEffect(selectedStudent?.id) { load(1, true) }
    // Its disposal runs when the tab leaves composition.
    DisposableEffect(Unit) { TransportTabHistoryDisposer(historyRequest) }
    // Emits the last visible index (0 when nothing is visible), the total item count and the
    // loaded trip count whenever one changes. It is keyed on the child, so the collector is
    // rebuilt with the new child and every state that the next-page load needs.
    LaunchedEffect(selectedStudent?.id) {
        snapshotFlow {
            Triple(listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0, listState.layoutInfo.totalItemsCount, history.value.size)
        }.collect(
            TransportTabHistoryCollector(
                hasNext, loadingMore, historyLoading, historyError, offlineSavedAt, page, selectedStudent, scope,
                selectedStudentId, historyGeneration, historyRequest, session, api, cache, history,
            ),
        )
    }
    LaunchedEffect(selectedHistory.value) {
        selectedHistory.value?.let { (student, run) ->
            selectedHistory.value = null
            navigate(Route.Historical(student, run.transportRunId))
        }
    }
    val historyItems = history.value
    // map keeps the order, so rows and historyItems share indexes and the key lookup matches the
    // drawn row.
    val rows = historyItems.map { it to transportRunHistoryDisplay(it) }
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        // With no children, only one placeholder item is shown.
        if (selectedStudent == null) {
            item(content = AppComposables.noLinkedStudentItem)
            return@LazyColumn
        }
        item {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            ) {
                students.forEach { student ->
                    FilterChip(
                        selected = student.id == selectedStudent.id,
                        onClick = { selectedStudentId.value = student.id },
                        label = { Text(student.fullName) },
                        leadingIcon = AppComposables.studentChipIcon,
                    )
                }
            }
        }
        item(content = AppComposables.pastTripsHeaderItem)
        // Retry here loads page 1 again and replaces the cached list.
        offlineSavedAt.value?.let { savedAt ->
            item {
                Column {
                    Text(
                        text = "لا يوجد اتصال. تُعرض الرحلات المحفوظة في ${localTime(savedAt)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = { load(1, true) }) { Text("إعادة المحاولة") }
                }
            }
        }
        val error = historyError.value
        when {
            // The skeletons, the full-page retry and the empty message apply only while no trips
            // are loaded; once trips exist, errors move to the footer.
            historyLoading.value && rows.isEmpty() -> items(3, itemContent = AppComposables.historySkeletonRow)
            error != null && rows.isEmpty() -> item { TransportHistoryRetry(error) { load(1, true) } }
            rows.isEmpty() -> item(content = AppComposables.noPastTripsItem)
            else -> {
                // Lazy lists require unique keys, so the merged history must never hold two runs
                // with the same transportRunId.
                items(
                    count = rows.size,
                    key = TransportTabItemKeyAt({ (it as StudentTransportRunHistoryItem).transportRunId }, historyItems),
                    contentType = TransportItemContentType(TransportTabNullContentType, rows),
                ) { index ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        TransportHistoryItemContent(rows, selectedStudent, selectedHistory, language, index)
                    }
                }
                when {
                    // Loading more shows placeholders. An error retries the next page and appends
                    // it, so a failure after page 2 retries page 3. The end marker shows only when
                    // there is no next page and the data is live.
                    loadingMore.value -> {
                        item(content = AppComposables.historySkeletonPairItem)
                        item(content = AppComposables.loadingOlderTripsItem)
                    }
                    error != null -> item { TransportHistoryRetry(error) { load(page.intValue + 1, false) } }
                    !hasNext.value && offlineSavedAt.value == null ->
                        item(content = AppComposables.allTripsShownItem)
                }
            }
        }
    }
}

/**
 * Starts loading one history page in [scope]; a newer request makes this one's result stale.
 */
internal fun loadTransportHistory(
    selectedStudent: StudentSummary?,
    scope: CoroutineScope,
    selectedStudentId: MutableState<String?>,
    historyLoading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    hasNext: MutableState<Boolean>,
    offlineSavedAt: MutableState<String?>,
    historyGeneration: MutableIntState,
    historyRequest: MutableState<Job?>,
    historyError: MutableState<String?>,
    session: GuardianSessionManager,
    api: GuardianApi,
    cache: GuardianOfflineCache,
    history: MutableState<List<StudentTransportRunHistoryItem>>,
    page: MutableIntState,
    targetPage: Int,
    replaceHistory: Boolean,
) {
    // Without a child or a tenant id nothing is started and every state is left as it is.
    val student = selectedStudent ?: return
    val tenantId = student.tenantId ?: return
    // Cancelling and bumping the generation together make the older request's outcome ignored,
    // even if it has already resumed.
    historyRequest.value?.cancel()
    val generation = ++historyGeneration.intValue
    selectedStudentId.value = student.id
    // A replacing load empties the list and clears the offline time; a paging load keeps the list
    // and shows the smaller loader.
    if (replaceHistory) {
        historyLoading.value = true
        history.value = emptyList()
        offlineSavedAt.value = null
    } else {
        loadingMore.value = true
    }
    historyError.value = null
    historyRequest.value = scope.launch {
        runCatching { session.authorized(tenantId) { transportRunHistoryPage(api, student.id, targetPage, it) } }
            .onSuccess { result ->
                if (generation != historyGeneration.intValue) return@launch
                history.value = if (replaceHistory) result.items else mergeStudentTransportRunHistory(history.value, result.items)
                // The page is recorded only on success, so the following request asks for this
                // page plus one.
                page.intValue = targetPage
                hasNext.value = result.hasNextPage
                // Only page 1 is cached, and a failed cache write is ignored.
                if (targetPage == 1) {
                    runCatching { cache.saveTransportRunHistory(tenantId, session.accountSession()?.userAccountId, student.id, result) }
                }
            }
            .onFailure { err ->
                if (err is CancellationException || generation != historyGeneration.intValue) return@launch
                // Only a replacing load falls back to the cache; a failed next page keeps the list
                // and shows the error in the footer.
                val cached = if (replaceHistory) {
                    runCatching { cache.transportRunHistory(tenantId, session.accountSession()?.userAccountId, student.id) }.getOrNull()
                } else {
                    null
                }
                if (cached != null) {
                    history.value = cached.value.items
                    // The cached copy counts as page 1, with its own hasNextPage.
                    page.intValue = 1
                    hasNext.value = cached.value.hasNextPage
                    offlineSavedAt.value = cached.savedAtUtc
                } else {
                    // With no cache the list stays as it was: empty after a replacing load, so the
                    // full-page retry appears.
                    historyError.value = err.userFacingMessage()
                }
            }
        // Reached only by the newest request, whether it succeeded or failed.
        historyLoading.value = false
        loadingMore.value = false
    }
}

/**
 * Date and direction head the card; the state, boarding, exit and absence lines appear only when
 * those fields are present.
 */
@Composable
internal fun TransportHistoryCard(run: StudentTransportRunHistoryItem, language: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.xs),
    ) {
        Text(
            text = "${isolateLeftToRightWhenNeeded(run.serviceDate)} · ${transportDirectionText(run.direction)}",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall.copy(textDirection = contentTextDirection(language)),
        )
        run.state?.let { Text(transportText(it), color = transportStatusColor(it), style = MaterialTheme.typography.labelMedium) }
        run.boardedAtUtc?.let { Text("الصعود: ${localTime(it)}", style = MaterialTheme.typography.bodySmall) }
        run.exitedAtUtc?.let { Text("النزول: ${localTime(it)}", style = MaterialTheme.typography.bodySmall) }
        run.transportAbsence?.let { Text("اعتذار: ${transportAbsenceScopeText(it.scope)}", style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * absent selects both the icon and the message; the icon has no content description.
 */
@Composable
internal fun TransportHistoryNoActivityRow(run: StudentTransportRunHistoryItem, language: String, absent: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (absent) Icons.Default.EventBusy else Icons.Default.DirectionsBus, contentDescription = null)
        Column {
            Text(
                text = "${isolateLeftToRightWhenNeeded(run.serviceDate)} · ${transportDirectionText(run.direction)}",
                style = MaterialTheme.typography.bodyMedium.copy(textDirection = contentTextDirection(language)),
            )
            Text(
                text = if (absent) "غائب عن هذه الرحلة" else "لا يوجد نشاط مسجّل في هذه الرحلة",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A fixed 72dp placeholder box in the surface variant colour with rounded corners.
 */
@Composable
internal fun TransportHistorySkeleton() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(AppRadius.md)),
    )
}

@Composable
internal fun TransportHistoryEmpty(message: String, icon: ImageVector) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(AppSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

@Composable
internal fun TransportHistoryRetry(message: String, retry: () -> Unit) {
    Column {
        Text(message, color = MaterialTheme.colorScheme.error)
        TextButton(onClick = retry) { Text("إعادة المحاولة") }
    }
}

/**
 * Only "ToSchool" and "FromSchool" get text; any other value is shown unchanged, and null becomes
 * an empty string.
 */
internal fun transportDirectionText(direction: String?): String = when (direction) {
    "ToSchool" -> "الذهاب إلى المدرسة"
    "FromSchool" -> "العودة من المدرسة"
    else -> direction.orEmpty()
}
