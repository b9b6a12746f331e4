/*
 * Holds one service point's identity, classification, status and coordinates as an immutable
 * record that kotlinx.serialization can encode and decode.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

/**
 * When decoding, defaulted fields may be absent: isCurrent then becomes true, and the other
 * defaulted fields become null.
 */
@Serializable
data class GuardianServicePoint(
    val id: String,
    val type: String,
    val usage: String,
    val source: String,
    val status: String,
    val latitude: Double,
    val longitude: Double,
    val description: String? = null,
    val createdAtUtc: String? = null,
    val updatedAtUtc: String? = null,
    val isCurrent: Boolean = true,
    val sequence: Int? = null
)
