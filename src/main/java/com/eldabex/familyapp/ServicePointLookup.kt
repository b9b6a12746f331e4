package com.eldabex.familyapp

import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianServicePointProfile
import com.eldabex.familyapp.data.models.StudentDetails

/**
 * Fetches the student's service-point profile with the given access token; the editor's initial
 * lookup, the reload after a save and the conflict retry all use it.
 */
internal suspend fun loadServicePointProfile(
    api: GuardianApi,
    student: StudentDetails,
    accessToken: String,
): GuardianServicePointProfile = api.servicePoints(accessToken, student.id)

internal suspend fun servicePointLookup(
    api: GuardianApi,
    student: MutableState<StudentDetails>,
    accessToken: String
): GuardianServicePointProfile {
    // Reads the current student snapshot, so the lookup uses whichever id the state holds when
    // called.
    return api.servicePoints(accessToken, student.value.id)
}
