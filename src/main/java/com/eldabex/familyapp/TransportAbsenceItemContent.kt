package com.eldabex.familyapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.eldabex.familyapp.data.models.StudentTransportAbsenceNotice

import kotlinx.datetime.LocalDate

/**
 * Renders one notice card, wiring edit and cancel actions to shared screen state.
 */
private class TransportAbsenceItemContent(
    private val items: List<StudentTransportAbsenceNotice>,
    private val today: LocalDate,
    private val editing: MutableState<Boolean>,
    private val date: MutableState<LocalDate?>,
    private val noticeScope: MutableState<String?>,
    private val reason: MutableState<String>,
    private val error: MutableState<String?>,
    private val mode: MutableState<String>,
    private val cancelCandidate: MutableState<StudentTransportAbsenceNotice?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val notice = items[index]
            TransportAbsenceNoticeCard(
                notice = notice,
                edit = remember(today, notice) {
                    TransportAbsenceEditAction(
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
                    TransportAbsenceCancelAction(
                        notice = notice,
                        cancelCandidate = cancelCandidate,
                    )
                },
            )
        }
    }
}
