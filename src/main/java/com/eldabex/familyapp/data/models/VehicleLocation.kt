/*
 * Serializable coordinate pair with optional update timestamp text and accuracy in meters.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class VehicleLocation(val latitude: Double, val longitude: Double, val updatedAtUtc: String? = null, val accuracyMeters: Double? = null)
