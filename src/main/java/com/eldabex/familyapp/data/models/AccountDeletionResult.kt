/*
 * Serializable result with a required status; deletedAtUtc defaults to null when input omits it.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionResult(
    val status: String,
    val deletedAtUtc: String? = null
)
