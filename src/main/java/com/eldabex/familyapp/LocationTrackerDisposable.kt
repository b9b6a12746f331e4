/*
 * Serves as the cleanup result of a Compose DisposableEffect: on dispose it detaches the lifecycle
 * observer from the app lifecycle owner and marks the location tracker as not in the foreground.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.eldabex.familyapp.data.tracking.GuardianRunLocationClient

internal class LocationTrackerDisposable(
    private val appLifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val tracker: GuardianRunLocationClient,
) : DisposableEffectResult {
    override fun dispose() {
        appLifecycle.lifecycle.removeObserver(observer)
        // Runs on every dispose, so the tracker ends in the non-foreground state whatever the
        // observer last set.
        tracker.setForeground(false)
    }
}
