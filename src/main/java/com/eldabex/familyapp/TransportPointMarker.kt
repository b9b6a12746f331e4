/*
 * Holds one map marker's id, coordinates and text; sequence, role and snippet default to null.
 */
package com.eldabex.familyapp

data class TransportPointMarker(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val label: String,
    val usage: String,
    val sequence: Int? = null,
    val role: TransportMapMarkerRole? = null,
    val snippet: String? = null
)
