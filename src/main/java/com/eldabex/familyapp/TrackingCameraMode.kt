/*
 * Lists four camera modes; GestureCameraModeCollector switches to Free on a user gesture.
 */
package com.eldabex.familyapp

internal enum class TrackingCameraMode {
    Destination,
    FollowBus,
    Overview,
    Free
}
