/*
 * One serializable transport stop: id and coordinates are required, name and description default
 * to null, and selection defaults to false.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class GuardianSharedTransportStop(
    val id: String,
    val displayName: String? = null,
    val latitude: Double,
    val longitude: Double,
    val description: String? = null,
    val isSelected: Boolean = false
)
