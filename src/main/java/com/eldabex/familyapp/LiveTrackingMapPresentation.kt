package com.eldabex.familyapp

/**
 * The destination fields default to no marker and an empty title when there is no destination.
 */
internal data class LiveTrackingMapPresentation(
    val studentMarker: TransportPointMarker?,
    val schoolMarker: TransportPointMarker?,
    val onBoard: Boolean,
    val statusTitle: String,
    val statusDescription: String,
    val busTitle: String,
    val destinationMarker: TransportPointMarker? = null,
    val destinationTitle: String = "",
)
