/*
 * Serializable student record; only studentId and fullName are required, and the other fields
 * default to null.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
data class GuardianContextStudent(
    val studentId: String,
    val fullName: String,
    val studentNumber: String? = null,
    val gradeName: String? = null,
    val className: String? = null
)
