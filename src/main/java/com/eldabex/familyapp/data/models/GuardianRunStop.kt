/*
 * Serializable record of one run stop: a required kind, optional label and type, and its
 * coordinates.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class GuardianRunStop(
    val kind: String,
    val label: String? = null,
    val type: String? = null,
    val latitude: Double,
    val longitude: Double,
)
