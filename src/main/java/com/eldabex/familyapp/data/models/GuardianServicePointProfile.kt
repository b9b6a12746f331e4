/*
 * Serializable snapshot of a student's service points and revision; every field has a default, so
 * keys missing from the input fall back to null, empty or 0.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class GuardianServicePointProfile(
    val studentId: String? = null,
    val points: List<GuardianServicePoint> = emptyList(),
    val revision: Long = 0L
)
