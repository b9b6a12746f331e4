/*
 * Serializable country record whose fields all default to null when missing.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class CountryOption(
    val id: String? = null,
    val displayName: String? = null,
    val dialCode: String? = null
)
