/*
 * Runs one cancellation through the repository and writes the outcome into state holders owned by
 * the caller: a message, the pending cancel candidate, a reload counter and the saving flag. Both
 * the success and the failure path clear the candidate, so the confirmation target is gone either
 * way.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.eldabex.familyapp.data.api.ApiException
import com.eldabex.familyapp.data.api.GuardianErrorContext
import com.eldabex.familyapp.data.api.userFacingMessage
import com.eldabex.familyapp.data.models.StudentTransportAbsenceNotice
import com.eldabex.familyapp.data.transport.TransportAbsenceRepository
import com.eldabex.familyapp.data.transport.transportAbsenceErrorMessage

// Cancels the notice, reports the outcome and always clears the saving flag.
// A version conflict also triggers a reload so the list picks up the server state.
internal suspend fun cancelTransportNotice(
    repository: TransportAbsenceRepository,
    tenantId: String,
    notice: StudentTransportAbsenceNotice,
    success: MutableState<String?>,
    cancelCandidate: MutableState<StudentTransportAbsenceNotice?>,
    reload: MutableIntState,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // Any exception thrown by cancel is caught here and handled in onFailure, so it does not reach
    // the caller.
    runCatching { repository.cancel(tenantId, notice) }
        .onSuccess { result ->
            success.value =
                if (result.pendingSync) {
                    "تم الإلغاء محلياً — بانتظار المزامنة"
                } else {
                    "تم إلغاء اعتذار النقل."
                }
            cancelCandidate.value = null
            // Only the change in value matters, for example 3 becomes 4, so any reader keyed on
            // this counter runs again.
            reload.intValue += 1
        }
        .onFailure { err ->
            val code = (err as? ApiException)?.errorCode
            // A known error code gets the transport-specific message. If there is no ApiException,
            // no code, or no message for that code, the generic mutation message is used.
            error.value =
                code?.let { transportAbsenceErrorMessage(it) }
                    ?: err.userFacingMessage(GuardianErrorContext.Mutation)
            cancelCandidate.value = null
            // This matches any code ending in "VersionConflict". A null code compares as false, so
            // it does not trigger a reload.
            if (code?.endsWith("VersionConflict") == true) {
                reload.intValue += 1
            }
        }
    // This runs after either branch, because runCatching has already absorbed the failure.
    saving.value = false
}
