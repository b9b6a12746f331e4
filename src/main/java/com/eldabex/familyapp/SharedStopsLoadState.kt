/*
 * Bundles optional stops, an optional error text, a cache flag and a saved-at string, all
 * defaulting to null or false.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.data.models.GuardianSharedTransportStop

internal data class SharedStopsLoadState(
    val stops: List<GuardianSharedTransportStop>? = null,
    val error: String? = null,
    val fromCache: Boolean = false,
    val savedAtUtc: String? = null
)
