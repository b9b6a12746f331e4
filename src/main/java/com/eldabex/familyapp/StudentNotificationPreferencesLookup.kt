/*
 * Fetches one student's notification preferences with the given access token. Only the summary's
 * id is read.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.StudentNotificationPreferences
import com.eldabex.familyapp.data.models.StudentSummary

internal suspend fun loadStudentNotificationPreferences(
    api: GuardianApi,
    accessToken: String,
    student: StudentSummary,
): StudentNotificationPreferences = api.studentNotificationPreferences(accessToken, student.id)
