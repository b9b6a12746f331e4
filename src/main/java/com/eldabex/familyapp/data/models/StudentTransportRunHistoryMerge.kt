/*
 * Merges two transport run history lists into one, dropping duplicates and sorting by descending
 * serviceDate.
 */
package com.eldabex.familyapp.data.models

fun mergeStudentTransportRunHistory(
    existing: List<StudentTransportRunHistoryItem>,
    incoming: List<StudentTransportRunHistoryItem>
): List<StudentTransportRunHistoryItem> =
    (existing + incoming)
        .distinctBy { "${it.studentId}|${it.transportRunId}|${it.serviceDate}|${it.direction}" }
        .sortedWith(
            compareByDescending<StudentTransportRunHistoryItem> { it.serviceDate }
                .thenByDescending { it.effectiveStartAtUtc ?: "" }
        )
