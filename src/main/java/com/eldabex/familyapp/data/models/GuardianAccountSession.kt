/*
 * Holds access and refresh tokens, their optional expiry times as unparsed strings, and optional
 * account identity.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent when decoding; the two tokens are required.
 */
@Serializable
data class GuardianAccountSession(
    val accessToken: String,
    val accessTokenExpiresAtUtc: String? = null,
    val refreshToken: String,
    val refreshTokenExpiresAtUtc: String? = null,
    val userAccountId: String? = null,
    val userDisplayName: String? = null
)
