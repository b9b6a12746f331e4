package com.eldabex.familyapp

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.StudentNotificationPreferences
import com.eldabex.familyapp.data.models.StudentSummary

/**
 * Changes one per-student preference, for this student's id only, and returns
 * the preferences the API sends back.
 */
internal suspend fun changeBusApproachPreference(
    api: GuardianApi,
    student: StudentSummary,
    value: Boolean,
    accessToken: String
): StudentNotificationPreferences = api.updateStudentNotificationPreferences(
    accessToken,
    student.id,
    value
)
