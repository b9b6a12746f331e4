/*
 * Saves the form's date, scope and reason as a transport absence notice through the repository's
 * upsert, then reports the outcome through shared Compose states. On success it sets a
 * confirmation message, returns to the list and bumps reload; on failure it sets an error message.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.api.ApiException
import com.eldabex.familyapp.data.api.GuardianErrorContext
import com.eldabex.familyapp.data.api.userFacingMessage
import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.data.models.StudentTransportAbsenceNotice
import com.eldabex.familyapp.data.models.TransportAbsenceScope
import com.eldabex.familyapp.data.transport.TransportAbsenceRepository
import com.eldabex.familyapp.data.transport.transportAbsenceErrorMessage

internal class TransportAbsenceSaveCoroutine(
    val notices: MutableState<List<StudentTransportAbsenceNotice>>,
    val date: MutableState<String>,
    val repository: TransportAbsenceRepository,
    val selected: StudentSummary,
    val noticeScope: MutableState<TransportAbsenceScope>,
    val reason: MutableState<String>,
    val editing: MutableState<StudentTransportAbsenceNotice?>,
    val success: MutableState<String?>,
    val mode: MutableState<String?>,
    val reload: MutableIntState,
    val error: MutableState<String?>,
    val saving: MutableState<Boolean>,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // A notice already on the chosen date supplies the expected version when the form was not
        // opened for editing.
        val existing = notices.value.find { it.serviceDate == date.value }
        runCatching {
            // The edited notice's version wins over the date match; with neither, the expected
            // version is null. A missing tenant id throws inside runCatching and ends up as the
            // generic mutation error.
            repository.upsert(
                tenantId = checkNotNull(selected.tenantId),
                studentId = selected.id,
                serviceDate = date.value,
                scope = noticeScope.value,
                reason = reason.value,
                expectedVersion = editing.value?.version ?: existing?.version,
            )
        }.onSuccess { result ->
            success.value = if (result.pendingSync) "تم الحفظ محلياً — بانتظار المزامنة" else "تم حفظ اعتذار النقل بنجاح."
            // The confirmation text depends on whether the result is still pending sync.
            mode.value = "list"
            // Bumping the counter changes reload's value, which observers can use to trigger a new
            // load.
            reload.intValue += 1
        }.onFailure {
            val code = (it as? ApiException)?.errorCode
            error.value = if (code != null) transportAbsenceErrorMessage(code)
            else it.userFacingMessage(GuardianErrorContext.Mutation)
            // On a version conflict, the form is closed and the list reloaded, so the latest
            // notices replace the stale copy.
            if (code?.endsWith("VersionConflict") == true) {
                mode.value = "list"
                reload.intValue += 1
            }
        }
        saving.value = false
    }
}
