package com.eldabex.familyapp

import com.eldabex.familyapp.data.api.GuardianApi

/**
 * Pages are fetched ten runs at a time.
 */
internal suspend fun transportRunHistoryPage(
    api: GuardianApi,
    studentId: String,
    requestedPage: Int,
    accessToken: String,
) = api.transportRuns(accessToken, studentId, requestedPage, 10)
