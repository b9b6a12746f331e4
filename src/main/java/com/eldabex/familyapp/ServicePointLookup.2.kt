package com.eldabex.familyapp

import androidx.compose.runtime.MutableState

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianServicePointProfile
import com.eldabex.familyapp.data.models.StudentDetails

internal suspend fun servicePointLookup(
    api: GuardianApi,
    student: MutableState<StudentDetails>,
    tenantId: String
): GuardianServicePointProfile {
    // Reads the current student snapshot, so the lookup uses whichever id the state holds when
    // called.
    val details = student.value
    return api.servicePoints(tenantId, details.id)
}
