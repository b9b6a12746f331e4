/*
 * Builds one row of the notice list: it takes the notice at the given index and gives its card an
 * edit action and a cancel action. The date, scope, reason, error and mode holders are passed down
 * from the caller, so the edit action of every row writes into that same form state.
 */
package com.eldabex.familyapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.eldabex.familyapp.data.models.StudentTransportAbsenceNotice
import com.eldabex.familyapp.data.models.TransportAbsenceScope

import kotlinx.datetime.LocalDate

@Composable
internal fun TransportAbsenceItemContent(
    items: List<StudentTransportAbsenceNotice>,
    today: LocalDate,
    editing: MutableState<StudentTransportAbsenceNotice?>,
    date: MutableState<String>,
    noticeScope: MutableState<TransportAbsenceScope>,
    reason: MutableState<String>,
    error: MutableState<String?>,
    mode: MutableState<String?>,
    cancelCandidate: MutableState<StudentTransportAbsenceNotice?>,
    scope: LazyItemScope,
    index: Int,
) {
    run {
        with(scope) {
            // items[index] throws if index is outside items, so index must come from the same list
            // the row count was taken from.
            val notice = items[index]
            TransportAbsenceNoticeCard(
                notice = notice,
                edit = remember(today, notice) {
                    // This is rebuilt only when today or notice changes. The state holders are not
                    // keys, so if new holders are passed with the same today and notice, the old
                    // action is kept.
                    TransportAbsenceBeginEditAction(
                        notice = notice,
                        today = today,
                        editing = editing,
                        date = date,
                        noticeScope = noticeScope,
                        reason = reason,
                        error = error,
                        mode = mode,
                    )
                },
                cancel = remember(notice) {
                    // This is keyed on notice alone, because the cancel action does not use today.
                    TransportAbsenceCancelCandidateAction(
                        notice = notice,
                        cancelCandidate = cancelCandidate,
                    )
                },
            )
        }
    }
}
