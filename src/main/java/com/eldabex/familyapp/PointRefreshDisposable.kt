/*
 * Cleanup for the point refresh effect. It marks the shared flag disposed, stops lifecycle
 * observation and unregisters the PointRefreshCallback.
 */
package com.eldabex.familyapp

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

class PointRefreshDisposable(
    private val disposed: Ref.BooleanRef,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val manager: ConnectivityManager,
    private val callback: PointRefreshCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is set first, so a reload already posted by the callback sees it and skips.
        disposed.element = true
        owner.lifecycle.removeObserver(observer)
        manager.unregisterNetworkCallback(callback)
    }
}
