/*
 * A tenant a user can pick; only tenantId is required, so an item without it fails to decode.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class TenantOption(
    val tenantId: String,
    val schoolName: String? = null,
    val roles: List<String> = emptyList(),
    val permissions: List<String> = emptyList(),
)
