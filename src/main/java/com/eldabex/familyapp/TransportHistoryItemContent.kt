/*
 * Renders the lazy-list entry at index: the run's display mode picks a full card or a no-activity
 * row, a fixed label follows, and tapping anywhere calls a TransportTabSelectHistory built from
 * selectedStudent, the run and selectedHistory.
 */
package com.eldabex.familyapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.data.models.StudentTransportRunHistoryItem
import com.eldabex.familyapp.data.transport.TransportRunHistoryDisplay
import com.eldabex.familyapp.ui.theme.AppSpacing

@Composable
internal fun LazyItemScope.TransportHistoryItemContent(
    items: List<Pair<StudentTransportRunHistoryItem, TransportRunHistoryDisplay>>,
    selectedStudent: StudentSummary,
    selectedHistory: MutableState<Pair<StudentSummary, StudentTransportRunHistoryItem>?>,
    language: String,
    index: Int,
) {
    run {
        // index must lie within items' bounds, so the lazy list's item count should be items.size;
        // otherwise this throws IndexOutOfBoundsException.
        val (run, display) = items[index]
        // Keyed on student and run, so the handler is rebuilt only when one of them changes and
        // recompositions reuse the same instance.
        val runDetailAction = remember(selectedStudent, run) {
            TransportTabSelectHistory(selectedStudent, run, selectedHistory)
        }
        Column(
            modifier = Modifier
                .clickable(role = Role.Button, onClick = runDetailAction),
        ) {
            // Only Full gets the card; every other mode uses the row, whose flag is true just for
            // Absent.
            if (display == TransportRunHistoryDisplay.Full) {
                TransportHistoryCard(run, language = language)
            } else {
                TransportHistoryNoActivityRow(
                    run,
                    language,
                    display == TransportRunHistoryDisplay.Absent,
                )
            }
            // Shown under every entry whatever its mode, inside the same click target.
            Text(
                text = "عرض تفاصيل الرحلة",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(
                    horizontal = AppSpacing.md,
                    vertical = AppSpacing.xs,
                ),
            )
        }
    }
}
