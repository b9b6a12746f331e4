package com.eldabex.familyapp

import androidx.compose.runtime.MutableState

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianSharedTransportStop
import com.eldabex.familyapp.data.models.StudentDetails

internal suspend fun selectSharedStop(
    api: GuardianApi,
    usage: String,
    stop: GuardianSharedTransportStop,
    student: MutableState<StudentDetails>,
    tenantId: String
) {
    // Uses the student id from current state at call time; the tenant comes from the caller, not
    // from the student.
    val details = student.value
    api.selectSharedStop(
        accessToken = tenantId,
        studentId = details.id,
        usage = usage,
        sharedStopId = stop.id
    )
}
