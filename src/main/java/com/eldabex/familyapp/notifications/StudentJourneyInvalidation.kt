/*
 * Keeps a revision counter that goes up whenever changed is called, or when received sees one of
 * four boarding or run lifecycle types. Types are compared after trimming and lowercasing.
 */
package com.eldabex.familyapp.notifications

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object StudentJourneyInvalidation {
    private val counter = MutableStateFlow(0L)
    val revision: StateFlow<Long> = counter

    fun received(type: String?) {
        val normalizedType = type?.trim()?.lowercase()
        if (
            normalizedType in setOf(
                "student_exited",
                "student_boarded",
                "transport_run_started",
                "transport_run_completed",
            )
        ) {
            changed()
        }
    }

    fun changed() {
        counter.update { it + 1L }
    }
}
