package com.eldabex.familyapp

import androidx.compose.runtime.MutableState
import com.google.maps.android.compose.CameraMoveStartedReason
import kotlinx.coroutines.flow.FlowCollector

// Leaves automatic camera tracking once the user moves the map by gesture during a live route.
internal class GestureCameraModeCollector(
    private val liveRoute: LiveRouteProgress?,
    private val cameraMode: MutableState<TrackingCameraMode>
) : FlowCollector<Pair<Boolean, CameraMoveStartedReason>> {
    /**
     * Only gesture-started moves during a live route switch the camera to Free; programmatic moves
     * keep the current mode.
     */
    override suspend fun emit(pair: Pair<Boolean, CameraMoveStartedReason>) {
        val (isMoving, reason) = pair
        // Without a live route there is no tracking to leave, so gestures are ignored.
        if (liveRoute != null && isMoving && reason == CameraMoveStartedReason.GESTURE) {
            cameraMode.value = TrackingCameraMode.Free
        }
    }
}
