package com.eldabex.familyapp

import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianSharedTransportStop
import com.eldabex.familyapp.data.models.StudentDetails

/** Returns a click handler that marks the stop as the pending selection. */
private fun sharedStopSelection(stop: GuardianSharedTransportStop, pendingSelection: MutableState<GuardianSharedTransportStop?>): () -> Unit = { pendingSelection.value = stop }

internal suspend fun selectSharedStop(
    api: GuardianApi,
    usage: String,
    stop: GuardianSharedTransportStop,
    student: MutableState<StudentDetails>,
    accessToken: String
) {
    // Uses the student id from current state at call time; the access token comes from the caller,
    // not from the student.
    api.selectSharedStop(
        accessToken = accessToken,
        studentId = student.value.id,
        usage = usage,
        sharedStopId = stop.id
    )
}
