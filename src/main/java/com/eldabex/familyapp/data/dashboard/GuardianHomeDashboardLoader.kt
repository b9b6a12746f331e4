/*
 * Builds the guardian home dashboard by fetching each student's recent transport-run history in
 * parallel, falling back to the offline cache when a live fetch fails, and turning each history
 * into an insight. load starts one async task per student, and loadStudentHistory makes each task
 * hold one of three shared semaphore permits while it works. The per-student results are then
 * merged into one dashboard result.
 */
package com.eldabex.familyapp.data.dashboard

import com.eldabex.familyapp.data.api.GuardianRemoteDataSource
import com.eldabex.familyapp.data.cache.GuardianOfflineCache
import com.eldabex.familyapp.data.models.GuardianAccountSession
import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.data.session.GuardianSessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

internal class GuardianHomeDashboardLoader(
    private val session: GuardianSessionManager,
    private val remote: GuardianRemoteDataSource,
    private val cache: GuardianOfflineCache,
) {
    /**
     * Shared by every load call on this instance, so at most three student histories are fetched
     * at once.
     */
    private val requests = Semaphore(3)

    suspend fun load(students: List<StudentSummary>): GuardianHomeDashboardResult = coroutineScope {
        val identity = session.accountSession()
        // The date comes from the device time zone and is shared by every student, used both as
        // the end of the seven-day fetch window and for deriving insights.
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        val loads = students.map { student ->
            async { loadStudentHistory(student, today, identity) }
        }.map { it.await() }
        GuardianHomeDashboardResult(
            insights = loads.map { load ->
                deriveGuardianHomeInsight(load.student, load.history, today.toString()).copy(
                    historyUnavailable = load.unavailable,
                )
            },
            fromCache = loads.any { it.fromCache },
            savedAtUtc = loads.mapNotNull { it.savedAtUtc }.minOrNull(),
            partiallyUnavailable = loads.any { it.unavailable },
        )
    }

    private suspend fun loadStudentHistory(
        student: StudentSummary,
        today: LocalDate,
        identity: GuardianAccountSession?,
    ): HomeHistoryLoad {
        requests.acquire()
        return try {
            val live = runCatching {
                // dateFrom is six days before today, so today counts as the seventh day: today the
                // 10th gives the 4th.
                loadHomeHistory(today.toString()) { page ->
                    session.authorized(requireNotNull(student.tenantId)) { token ->
                        remote.transportRuns(
                            accessToken = token,
                            studentId = student.id,
                            page = page,
                            pageSize = 10,
                            dateFrom = today.minus(DatePeriod(days = 6)).toString(),
                        )
                    }
                }
            }
            val error = live.exceptionOrNull()
            if (error == null) {
                val history = live.getOrThrow()
                // Fresh history is stored under tenant, account and student so a later failed
                // fetch can fall back to it.
                cache.saveHomeHistory(student.tenantId, identity?.userAccountId, student.id, history)
                HomeHistoryLoad(student, history)
            } else if (error is CancellationException) {
                // Cancellation is rethrown so runCatching does not turn it into a cache fallback.
                throw error
            } else {
                val cached = cache.homeHistory(student.tenantId, identity?.userAccountId, student.id)
                if (cached != null) {
                    HomeHistoryLoad(student, cached.value, true, cached.savedAtUtc)
                } else {
                    // With neither live nor cached data, the student gets an empty history and is
                    // flagged unavailable.
                    HomeHistoryLoad(student, emptyList(), unavailable = true)
                }
            }
        } finally {
            // Releasing in finally returns the permit even when the load is cancelled or throws.
            requests.release()
        }
    }
}
