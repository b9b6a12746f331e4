/*
 * Enumerates six fixed states, Idle through Unavailable, with no data or behavior attached.
 */
package com.eldabex.familyapp

enum class LocationPermissionState {
    Idle,
    Requesting,
    Granted,
    Denied,
    GpsDisabled,
    Unavailable
}
