package com.eldabex.familyapp

import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianServicePointProfile
import com.eldabex.familyapp.data.models.StudentDetails

/**
 * Loads the student's service-point profile after a revision conflict and takes over the current
 * Home point's id and the profile's revision, so the next save is based on the latest data.
 */
internal suspend fun reloadServicePointProfileAfterConflict(
    api: GuardianApi,
    student: StudentDetails,
    accessToken: String,
    servicePointId: MutableState<String?>,
    revision: MutableState<Long>,
): GuardianServicePointProfile = loadServicePointProfile(api, student, accessToken).also { profile ->
    servicePointId.value = profile.points.firstOrNull { it.type == "Home" && it.isCurrent }?.id
    revision.value = profile.revision
}
