/*
 * Wraps beginEdit as a no-argument callback, so a list row can open the edit form filled from one
 * notice. Invoking it copies the notice's date, scope and reason into the shared form states,
 * marks the notice as the one being edited, clears any earlier error and switches the mode to the
 * form.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.models.StudentTransportAbsenceNotice
import com.eldabex.familyapp.data.models.TransportAbsenceScope
import kotlinx.datetime.LocalDate

internal class TransportAbsenceBeginEditAction(
    val notice: StudentTransportAbsenceNotice,
    val today: LocalDate,
    val editing: MutableState<StudentTransportAbsenceNotice?>,
    val date: MutableState<String>,
    val noticeScope: MutableState<TransportAbsenceScope>,
    val reason: MutableState<String>,
    val error: MutableState<String?>,
    val mode: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        beginEdit(
            notice = notice,
            today = today,
            editing = editing,
            date = date,
            noticeScope = noticeScope,
            reason = reason,
            error = error,
            mode = mode,
        )
    }
}

// Fills the form from the notice and opens it.
internal fun beginEdit(
    notice: StudentTransportAbsenceNotice,
    today: LocalDate,
    editing: MutableState<StudentTransportAbsenceNotice?>,
    date: MutableState<String>,
    noticeScope: MutableState<TransportAbsenceScope>,
    reason: MutableState<String>,
    error: MutableState<String?>,
    mode: MutableState<String?>,
) {
    // The save step sends this notice's version as the expected version.
    editing.value = notice
    date.value = notice.serviceDate
    noticeScope.value = notice.scope
    // A notice with no reason leaves the reason field empty.
    reason.value = notice.reason.orEmpty()
    error.value = null
    mode.value = "form"
}
