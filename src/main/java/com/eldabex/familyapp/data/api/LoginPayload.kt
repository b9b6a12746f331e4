/*
 * Holds what login returns; session may be null, and accountSession defaults to null when callers
 * omit it.
 */
package com.eldabex.familyapp.data.api

import com.eldabex.familyapp.data.models.GuardianAccountSession
import com.eldabex.familyapp.data.models.GuardianSession
import com.eldabex.familyapp.data.models.TenantOption

data class LoginPayload(
    val session: GuardianSession?,
    val requiresTenantSelection: Boolean,
    val tenants: List<TenantOption>,
    val accountSession: GuardianAccountSession? = null,
)
