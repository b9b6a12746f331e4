package com.eldabex.familyapp

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianServicePointProfile
import com.eldabex.familyapp.data.models.StudentDetails

/**
 * Fetches the student's service-point profile with the given tenant token; the editor's initial
 * lookup, the reload after a save and the conflict retry all use it.
 */
internal suspend fun loadServicePointProfile(
    api: GuardianApi,
    student: StudentDetails,
    tenantId: String,
): GuardianServicePointProfile = api.servicePoints(tenantId, student.id)
