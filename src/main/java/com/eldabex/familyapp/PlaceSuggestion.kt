/*
 * Holds one place suggestion; placeId and subtitle may be null, and location defaults to null.
 */
package com.eldabex.familyapp

import com.google.android.gms.maps.model.LatLng

internal data class PlaceSuggestion(
    val placeId: String?,
    val title: String,
    val subtitle: String?,
    val location: LatLng? = null,
)
