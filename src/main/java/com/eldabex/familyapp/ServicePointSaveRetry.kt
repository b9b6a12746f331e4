package com.eldabex.familyapp

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianServicePointProfile
import com.eldabex.familyapp.data.models.StudentDetails

/**
 * Loads the student's service-point profile for the tenant. It is file-private, so only this file
 * can call it.
 */
private suspend fun loadServicePointProfile(
    api: GuardianApi,
    student: StudentDetails,
    tenantId: String,
): GuardianServicePointProfile = api.servicePoints(tenantId, student.id)
