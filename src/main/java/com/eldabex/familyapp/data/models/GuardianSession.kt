/*
 * Holds a guardian's signed-in session as one serializable value: access and refresh tokens,
 * optional expiry strings, account, tenant, school and display details, roles and permissions.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

/**
 * Only the two tokens are required; decoding input that lacks any other field falls back to null
 * or an empty list.
 */
@Serializable
data class GuardianSession(
    val accessToken: String,
    val accessTokenExpiresAtUtc: String? = null,
    val refreshToken: String,
    val refreshTokenExpiresAtUtc: String? = null,
    val userAccountId: String? = null,
    val tenantId: String? = null,
    val schoolName: String? = null,
    val userDisplayName: String? = null,
    val roles: List<String> = emptyList(),
    val permissions: List<String> = emptyList()
)
