/*
 * Serializable tenant and school name with their students, which default to an empty list when
 * absent.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class GuardianSchoolContext(
    val tenantId: String,
    val schoolName: String,
    val students: List<GuardianContextStudent> = emptyList(),
)
