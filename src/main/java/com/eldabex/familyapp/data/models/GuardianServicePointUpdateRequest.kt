/*
 * Serializable payload for one service point update, carrying an expected revision; only
 * description may be left out, and it defaults to null.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class GuardianServicePointUpdateRequest(
    val expectedRevision: Long,
    val type: String,
    val usage: String,
    val latitude: Double,
    val longitude: Double,
    val description: String? = null
)
