package com.eldabex.familyapp

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

import kotlinx.coroutines.delay

/**
 * Resolves a readable address for the camera target once movement stops, writing into shared
 * Compose state. While moving, it only sets loading; after the delay, it stores a usable target,
 * looks up the address, and publishes it only if the camera is still near that target.
 */
internal suspend fun settleSelectedAddress(
    camera: CameraPositionState,
    context: Context,
    addressLoading: MutableState<Boolean>,
    selectedTarget: MutableState<LatLng>,
    address: MutableState<String>,
    isMoving: Boolean,
) {
    // The loading flag stays true until a later call with isMoving false clears it.
    if (isMoving) {
        addressLoading.value = true
        return
    }
    // Let the camera settle before resolving the address.
    delay(400L)
    val coordinate = camera.position.target
    if (!isUsableMapCoordinate(coordinate.latitude, coordinate.longitude)) return
    selectedTarget.value = coordinate
    addressLoading.value = true
    val resolvedAddress = resolveReadableAddress(context, coordinate)
    // Ignore the result if the camera has moved on meanwhile.
    if (isNear(camera.position.target, coordinate)) {
        // If the lookup returns null, the coordinate label is shown instead.
        address.value = resolvedAddress ?: coordinateLabel(coordinate)
        addressLoading.value = false
    }
}
