/*
 * Serializable place record whose defaults mean not configured, with null coordinates and label.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept input missing any field.
 */
@Serializable
data class SchoolTransportLocation(
    val isConfigured: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val label: String? = null
)
