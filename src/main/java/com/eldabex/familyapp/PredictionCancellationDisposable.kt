/*
 * Cancels the current prediction token when the owning Compose effect is disposed; if no token is
 * stored, nothing happens.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.google.android.gms.tasks.CancellationTokenSource

class PredictionCancellationDisposable(
    private val predictionCancellation: MutableState<CancellationTokenSource?>,
) : DisposableEffectResult {
    override fun dispose() {
        predictionCancellation.value?.cancel()
    }
}
