/*
 * Holds a student's identity, class placement, school and transport snapshot as one serializable
 * record.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

/**
 * Only id and fullName are required when decoding; any optional field missing from the input
 * becomes null.
 */
@Serializable
data class StudentSummary(
    val id: String,
    val fullName: String,
    val studentNumber: String? = null,
    val grade: String? = null,
    val section: String? = null,
    val transport: TransportSnapshot? = null,
    val tenantId: String? = null,
    val schoolName: String? = null
)
