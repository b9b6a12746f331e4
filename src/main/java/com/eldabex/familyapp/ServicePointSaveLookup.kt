package com.eldabex.familyapp

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianServicePointProfile
import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.session.GuardianAppComposition

/**
 * Loads the student's service-point profile after a save and keeps it for offline use.
 */
internal suspend fun reloadServicePointProfileAfterSave(
    api: GuardianApi,
    student: StudentDetails,
    accessToken: String,
): GuardianServicePointProfile = loadServicePointProfile(api, student, accessToken)
    .also { GuardianAppComposition.cache.saveServicePoints(student.tenantId, student.id, it) }
