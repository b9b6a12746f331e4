package com.eldabex.familyapp.data.transport

import com.eldabex.familyapp.data.models.StudentTransportRunHistoryItem
import com.eldabex.familyapp.data.models.StudentTransportRunHistoryPage
import com.eldabex.familyapp.data.models.appliesTo

/** How a history run is shown: the full card, or the short row for an absence or no activity. */
enum class TransportRunHistoryDisplay { Full, Absent, NoActivity }

fun transportRunHistoryDisplay(run: StudentTransportRunHistoryItem): TransportRunHistoryDisplay = when {
    run.boardedAtUtc != null || run.exitedAtUtc != null -> TransportRunHistoryDisplay.Full
    run.state.equals("Absent", ignoreCase = true) || run.transportAbsence?.scope?.appliesTo(run.direction) == true -> TransportRunHistoryDisplay.Absent
    else -> TransportRunHistoryDisplay.NoActivity
}

/** Throws when the page is not the one requested, or claims a next page without items. */
fun StudentTransportRunHistoryPage.validateTransportHistoryPage(requestedPage: Int): StudentTransportRunHistoryPage {
    check(pageNumber == requestedPage && (!hasNextPage || items.isNotEmpty())) { "تعذر تحميل بقية ملخص الرحلات" }
    return this
}
