/*
 * Network callback that, when a network comes up, posts to the main Handler and runs the newest
 * reload lambda.
 */
package com.eldabex.familyapp

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

class PointRefreshCallback(
    private val main: Handler,
    private val disposed: Ref.BooleanRef,
    private val owner: LifecycleOwner,
    private val latestReload: State<() -> Unit>,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // The checks run when the posted block executes, so a post queued just before disposal or
        // while the owner is below RESUMED reloads nothing.
        main.post {
            if (!disposed.element &&
                owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                latestReload.value()
            }
        }
    }
}
