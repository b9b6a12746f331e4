/*
 * A no-argument callback that stores the selected student paired with one history item. When no
 * student is selected, it leaves selectedHistory as it was instead of storing a pair.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.MutableState

import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.data.models.StudentTransportRunHistoryItem

internal class TransportTabSelectHistory(
    private val selectedStudent: StudentSummary?,
    private val item: StudentTransportRunHistoryItem,
    private val selectedHistory: MutableState<Pair<StudentSummary, StudentTransportRunHistoryItem>?>,
) : () -> Unit {
    override fun invoke() {
        selectedStudent?.let { selectedHistory.value = it to item }
    }
}
