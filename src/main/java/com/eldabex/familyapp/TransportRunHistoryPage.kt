package com.eldabex.familyapp

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.api.GuardianRemoteDataSource

/**
 * Pages are fetched ten runs at a time; the cast throws if api is not a GuardianRemoteDataSource.
 */
internal suspend fun transportRunHistoryPage(
    api: GuardianApi,
    studentId: String,
    requestedPage: Int,
    key: String,
) = (api as GuardianRemoteDataSource).transportRuns(key, studentId, requestedPage, 10)
