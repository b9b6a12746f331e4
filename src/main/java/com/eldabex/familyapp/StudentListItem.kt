/*
 * Renders one entry of a lazy student list as a full-width clickable card. Clicking the card hands
 * a details object, built from that entry's summary, to the open callback.
 */
package com.eldabex.familyapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.models.StudentSummary

@Composable
internal fun LazyItemScope.StudentListItem(
    index: Int,
    items: List<StudentSummary>,
    open: (StudentDetails) -> Unit
) {
    // The index must be within items, or the lookup throws.
    val student = items[index]
    // Because the remember is keyed on open and student, the same StudentOpenAction is reused
    // across recompositions until either of them changes.
    val onClick = remember(open, student) { StudentOpenAction(open, student) }
    Card(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        // The card colors and elevation apply to the card, while StudentCardContent draws what
        // sits inside it.
        StudentCardContent(student)
    }
}
