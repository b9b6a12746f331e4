/*
 * Login payload for kotlinx.serialization; every field has a default, so an empty instance can be
 * built, and tenantId may stay null.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val countryCode: String = "+963",
    val phoneNumber: String = "",
    val password: String = "",
    val tenantId: String? = null
)
