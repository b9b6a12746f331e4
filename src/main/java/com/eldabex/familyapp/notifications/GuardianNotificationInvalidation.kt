/*
 * Keeps a revision counter that observers can watch. received bumps it only for a
 * "transport_run_delay" type, compared after trimming and lowercasing, while changed always bumps
 * it.
 */
package com.eldabex.familyapp.notifications

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object GuardianNotificationInvalidation {
    private val counter = MutableStateFlow(0L)
    val revision: StateFlow<Long> = counter

    fun received(type: String?) {
        val normalizedType = type?.trim()?.lowercase()
        if (normalizedType == "transport_run_delay") {
            counter.update { it + 1L }
        }
    }

    fun changed() {
        counter.update { it + 1L }
    }
}
