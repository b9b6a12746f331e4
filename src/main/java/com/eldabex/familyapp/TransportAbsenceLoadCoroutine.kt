/*
 * Loads a student's transport absence notices from the repository, always forcing a refresh. The
 * outcome goes into shared Compose states: the notice list, a from-cache flag, a loading flag and
 * an error message.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.api.ApiException
import com.eldabex.familyapp.data.api.userFacingMessage
import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.data.models.StudentTransportAbsenceNotice
import com.eldabex.familyapp.data.transport.TransportAbsenceRepository
import com.eldabex.familyapp.data.transport.transportAbsenceErrorMessage

internal class TransportAbsenceLoadCoroutine(
    val student: StudentSummary?,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val repository: TransportAbsenceRepository,
    val notices: MutableState<List<StudentTransportAbsenceNotice>>,
    val fromCache: MutableState<Boolean>,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // With no student or no tenant id, nothing loads and the loading flag stays as it was.
        val selected = student ?: return
        val tenantId = selected.tenantId ?: return
        loading.value = true
        error.value = null
        runCatching { repository.notices(tenantId, selected.id, forceRefresh = true) }
            .onSuccess { result ->
                notices.value = result.notices
                fromCache.value = result.fromCache
                // A successful result can still carry a sync error code; the list is shown and the
                // mapped message is set too.
                result.syncErrorCode?.let { error.value = transportAbsenceErrorMessage(it) }
            }
            .onFailure {
                val code = (it as? ApiException)?.errorCode
                // A failure with an API error code gets the transport-specific message; any other
                // failure gets the generic user-facing text.
                error.value = code?.let(::transportAbsenceErrorMessage) ?: it.userFacingMessage()
            }
        loading.value = false
    }
}
