/*
 * Fetches the details of one transport run for a given child.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.data.models.TransportRunDetails

/**
 * The child's id is sent as studentId.
 */
internal suspend fun loadTransportRunDetails(
    token: String,
    api: GuardianApi,
    child: StudentSummary,
    transportRunId: String
): TransportRunDetails {
    return api.transportRunDetails(
        accessToken = token,
        studentId = child.id,
        transportRunId = transportRunId
    )
}
