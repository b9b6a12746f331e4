package com.eldabex.familyapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

// Cancels a pending history request when the effect leaves the composition.
internal class TransportTabHistoryDisposer(
    private val historyRequest: MutableState<Job?>,
) : DisposableEffectResult {
    /**
     * A null job means no request is pending, so nothing is cancelled.
     */
    override fun dispose() {
        historyRequest.value?.cancel()
    }
}
