/*
 * Serializable value for one route stop: its order in the route, its coordinates, and an optional
 * name and type.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class TransportRouteStop(
    val id: String,
    val sequence: Int,
    val latitude: Double,
    val longitude: Double,
    val displayName: String? = null,
    val type: String? = null
)
