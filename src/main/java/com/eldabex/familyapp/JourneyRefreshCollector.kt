/*
 * Reacts to each emitted Long, whose value is ignored, by running the callback the State holds at
 * that moment.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

internal class JourneyRefreshCollector(
    private val latest: State<() -> Unit>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) = latest.value.invoke()
}
