/*
 * Records one notice as the cancel candidate when invoked; the cancel itself is left to whatever
 * observes that state.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.models.StudentTransportAbsenceNotice

internal class TransportAbsenceCancelCandidateAction(
    val notice: StudentTransportAbsenceNotice,
    val cancelCandidate: MutableState<StudentTransportAbsenceNotice?>,
) : () -> Unit {

    override fun invoke() {
        cancelCandidate.value = notice
    }
}
