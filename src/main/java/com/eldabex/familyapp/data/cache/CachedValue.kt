/*
 * Serializable wrapper that pairs a cached value with the time it was saved, kept as text.
 */
package com.eldabex.familyapp.data.cache

import kotlinx.serialization.Serializable

@Serializable
data class CachedValue<T>(
    val value: T,
    val savedAtUtc: String,
)
