/*
 * Receives triples whose first two values are the last visible index and the total item count, and
 * decides whether to request the next page of a student's transport run history. It passes all its
 * state holders on to loadTransportHistory, with targetPage one past the current page and
 * replaceHistory set to false. No request is made when there is no next page, a load is already
 * running, an error is shown, or offlineSavedAt holds a value.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.cache.GuardianOfflineCache
import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.data.models.StudentTransportRunHistoryItem
import com.eldabex.familyapp.data.session.GuardianSessionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class TransportTabHistoryCollector(
    private val hasNext: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val historyLoading: MutableState<Boolean>,
    private val historyError: MutableState<String?>,
    private val offlineSavedAt: MutableState<String?>,
    private val page: MutableIntState,
    private val selectedStudent: StudentSummary?,
    private val scope: CoroutineScope,
    private val selectedStudentId: MutableState<String?>,
    private val historyGeneration: MutableIntState,
    private val historyRequest: MutableState<Job?>,
    private val session: GuardianSessionManager,
    private val api: GuardianApi,
    private val cache: GuardianOfflineCache,
    private val history: MutableState<List<StudentTransportRunHistoryItem>>,
) : FlowCollector<Triple<Int, Int, Int>> {
    /**
     * Each emission rechecks the flags as they stand at that moment, so the same position can
     * trigger a load later once a blocking flag clears.
     */
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        val lastVisible = value.first
        // The totalItems > 0 check matters because with zero items the threshold becomes -3, and
        // any index would pass it.
        val totalItems = value.second
        // Loads the next page once the last visible item is within three of the end.
        if (
            hasNext.value &&
            !loadingMore.value &&
            !historyLoading.value &&
            historyError.value == null &&
            offlineSavedAt.value == null &&
            totalItems > 0 &&
            lastVisible >= totalItems - 3
        ) {
            // For example, with 20 items, a last visible index of 17 meets 17 >= 20 - 3 and
            // triggers a load, while 16 does not. If page is 2 when this runs, page 3 is
            // requested.
            loadTransportHistory(
                selectedStudent = selectedStudent,
                scope = scope,
                selectedStudentId = selectedStudentId,
                historyLoading = historyLoading,
                loadingMore = loadingMore,
                hasNext = hasNext,
                offlineSavedAt = offlineSavedAt,
                historyGeneration = historyGeneration,
                historyRequest = historyRequest,
                historyError = historyError,
                session = session,
                api = api,
                cache = cache,
                history = history,
                page = page,
                targetPage = page.intValue + 1,
                replaceHistory = false,
            )
        }
    }
}
