/*
 * Builds a guardian's home-screen view of a student's transport from paged run history.
 * loadHomeHistory fetches pages in order from page 1, validating and merging each, until enough
 * history covers the last seven days. deriveGuardianHomeInsight then combines that history with
 * the student's live run to pick one status code, its timestamp and direction, plus trip counts
 * for the window. directionalCode and statusCode map states to codes, and hasRecordedActivity
 * decides which history items count in both functions.
 */
package com.eldabex.familyapp.data.dashboard

import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.data.models.StudentTransportRunHistoryItem
import com.eldabex.familyapp.data.models.StudentTransportRunHistoryPage
import com.eldabex.familyapp.data.models.mergeStudentTransportRunHistory
import com.eldabex.familyapp.data.transport.validateTransportHistoryPage
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

suspend fun loadHomeHistory(
    todayIso: String,
    fetch: suspend (Int) -> StudentTransportRunHistoryPage
): List<StudentTransportRunHistoryItem> {
    // The window runs from six days before today through today, seven days in all; ISO strings
    // compare in date order, so plain string comparison is used below.
    val historyStart = LocalDate.parse(todayIso).minus(DatePeriod(days = 6)).toString()
    var items = emptyList<StudentTransportRunHistoryItem>()
    var page = 1

    while (true) {
        val pageResult = fetch(page)
        pageResult.validateTransportHistoryPage(page)
        val merged = mergeStudentTransportRunHistory(items, pageResult.items)
        // If a page claims more remain but adds no new merged items, paging would never end, so
        // this throws instead.
        if (pageResult.hasNextPage && merged.size <= items.size) {
            error("تعذر تحميل بقية ملخص الرحلات")
        }
        items = merged
        if (!pageResult.hasNextPage) return items

        // Refers only to the page just fetched; the merge check above has already thrown before
        // this line if the page added nothing.
        val oldestLoadedDate = pageResult.items.minOf { it.serviceDate }
        val latestMeaningfulDate = items
            .filter { it.hasRecordedActivity && it.serviceDate <= todayIso }
            .maxOfOrNull { it.serviceDate }
        // Strictly older means at least one loaded day precedes the newest real activity, so that
        // activity's day is covered.
        val latestMeaningfulIsInsideLoadedHistory = latestMeaningfulDate != null && oldestLoadedDate < latestMeaningfulDate

        // Stop once the loaded pages reach past the history window and either contain
        // the latest recorded activity or the page limit is reached.
        if (oldestLoadedDate < historyStart && (latestMeaningfulIsInsideLoadedHistory || page >= 10)) {
            return items
        }

        page += 1
    }
}

/**
 * Counts as activity when the student boarded or exited, was marked absent, exited or dropped off,
 * or the run itself completed.
 */
private val StudentTransportRunHistoryItem.hasRecordedActivity: Boolean
    get() = boardedAtUtc != null ||
        exitedAtUtc != null ||
        state.equals("Absent", ignoreCase = true) ||
        state.equals("Exited", ignoreCase = true) ||
        state.equals("DroppedOff", ignoreCase = true) ||
        runStatus.equals("Completed", ignoreCase = true)

fun deriveGuardianHomeInsight(
    student: StudentSummary,
    history: List<StudentTransportRunHistoryItem>,
    todayIso: String
): GuardianHomeStudentInsight {
    // An unparsable today yields an empty window, so all three counts become zero.
    val today = runCatching { LocalDate.parse(todayIso) }.getOrNull()
    val historyStart = today?.minus(DatePeriod(days = 6))
    val recentHistory = if (today != null && historyStart != null) {
        // Duplicates of one run, date and direction are counted once.
        history
            .filter { item ->
                val serviceDate = runCatching { LocalDate.parse(item.serviceDate) }.getOrNull()
                serviceDate != null && serviceDate <= today && serviceDate >= historyStart
            }
            .distinctBy { "${it.transportRunId}|${it.serviceDate}|${it.direction}" }
    } else {
        emptyList()
    }
    val liveRun = student.transport?.takeIf { !it.transportRunId.isNullOrBlank() }
    // String comparison here still works when todayIso fails to parse.
    val currentDateItems = history.filter { it.serviceDate <= todayIso }
    // Ties on date break by the earliest known timestamp, then a FromSchool run beats other
    // directions.
    val latestRecordedRun = currentDateItems
        .filter { it.hasRecordedActivity }
        .maxWithOrNull(
            compareBy<StudentTransportRunHistoryItem> { it.serviceDate }
                .thenBy { it.effectiveStartAtUtc ?: it.boardedAtUtc ?: it.exitedAtUtc ?: "" }
                .thenBy { if (it.direction.equals("FromSchool", ignoreCase = true)) 1 else 0 }
        )
    val liveHistoryRun = liveRun?.let { live ->
        currentDateItems.firstOrNull { it.transportRunId == live.transportRunId && it.runStatus.equals("Completed", ignoreCase = true) }
    }
    // A completed history record for the live run replaces the live data, since the history holds
    // its final state.
    val closingHistoryRun = liveHistoryRun ?: latestRecordedRun
    val useLiveRun = liveRun != null && liveHistoryRun == null
    val direction = if (useLiveRun) liveRun?.direction else closingHistoryRun?.direction
    val guardianStatusCode = when {
        // This exact-case check applies even when history overrides the live run.
        liveRun?.studentStatus == "DroppedOff" -> "DROPPED_OFF"
        useLiveRun -> statusCode(liveRun?.studentStatus, direction, liveRun?.phase)
        closingHistoryRun?.state.equals("Absent", ignoreCase = true) -> "ABSENT"
        closingHistoryRun?.exitedAtUtc != null ||
            closingHistoryRun?.state.equals("Exited", ignoreCase = true) ||
            closingHistoryRun?.state.equals("DroppedOff", ignoreCase = true) ->
            directionalCode(direction, "ARRIVED_SCHOOL", "ARRIVED_DROPOFF", "TRIP_COMPLETED")
        closingHistoryRun?.runStatus.equals("Completed", ignoreCase = true) ->
            directionalCode(direction, "TRIP_ARRIVED_SCHOOL", "TRIP_RETURNED", "TRIP_COMPLETED")
        else -> "NO_RECENT_ACTIVITY"
    }
    // History prefers the latest milestone: exit, then boarding, then run start.
    val lastEventAtUtc = if (useLiveRun) {
        liveRun?.lastEventAtUtc
    } else {
        closingHistoryRun?.exitedAtUtc ?: closingHistoryRun?.boardedAtUtc ?: closingHistoryRun?.effectiveStartAtUtc
    }
    val completedHistoryTrips = recentHistory.count { it.runStatus.equals("Completed", ignoreCase = true) }
    val boardedHistoryEvents = recentHistory.count { it.boardedAtUtc != null }
    val exitedHistoryEvents = recentHistory.count { it.exitedAtUtc != null }

    return GuardianHomeStudentInsight(
        student = student,
        statusCode = guardianStatusCode,
        statusAtUtc = lastEventAtUtc,
        direction = direction,
        completedTripCount = completedHistoryTrips,
        boardingCount = boardedHistoryEvents,
        exitCount = exitedHistoryEvents
    )
}

/**
 * Any other direction, including null, returns the fallback.
 */
private fun directionalCode(direction: String?, outbound: String, inbound: String, fallback: String): String =
    when {
        direction.equals("ToSchool", ignoreCase = true) -> outbound
        direction.equals("FromSchool", ignoreCase = true) -> inbound
        else -> fallback
    }

/**
 * Order matters: an exception in state or phase wins over every other status, and Absent over
 * completion.
 */
private fun statusCode(state: String?, direction: String?, phase: String?): String = when {
    state.equals("Exception", ignoreCase = true) || phase?.contains("Exception", ignoreCase = true) == true -> "NEEDS_ATTENTION"
    state.equals("Absent", ignoreCase = true) -> "ABSENT"
    state.equals("Exited", ignoreCase = true) || state.equals("DroppedOff", ignoreCase = true) ->
        directionalCode(direction, "ARRIVED_SCHOOL", "ARRIVED_DROPOFF", "TRIP_COMPLETED")
    phase.equals("Completed", ignoreCase = true) ->
        directionalCode(direction, "TRIP_ARRIVED_SCHOOL", "TRIP_RETURNED", "TRIP_COMPLETED")
    state.equals("OnBoard", ignoreCase = true) || state.equals("Boarded", ignoreCase = true) ->
        directionalCode(direction, "ON_BOARD_TO_SCHOOL", "ON_BOARD_FROM_SCHOOL", "ON_BOARD")
    else -> directionalCode(direction, "OUTBOUND_ACTIVE", "RETURN_ACTIVE", "TRIP_ACTIVE")
}
