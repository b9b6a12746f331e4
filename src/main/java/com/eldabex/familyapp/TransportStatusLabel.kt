/*
 * Shows a transport status as a small padded Text, with a label from transportText and a color
 * from transportStatusColor. Both functions switch on the same status strings, so a new status
 * needs a branch in each. An unmatched string is shown as its raw text in Neutral500.
 */
package com.eldabex.familyapp

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.eldabex.familyapp.ui.theme.AppColorTokens
import com.eldabex.familyapp.ui.theme.AppSpacing

@Composable
internal fun transportStatusLabel(status: String) {
    // For example, "Absent" is drawn with its Arabic label in the Error color.
    Text(
        transportText(status),
        modifier = Modifier.padding(horizontal = AppSpacing.sm, vertical = AppSpacing.xs),
        style = MaterialTheme.typography.labelSmall,
        color = transportStatusColor(status)
    )
}

/**
 * The Arabic label of a student's transport status; an unknown status is shown as it is.
 */
internal fun transportText(status: String): String = when (status) {
    "WaitingForPickup" -> "بانتظار الحافلة"
    "OnBoard", "Boarded" -> "في الحافلة"
    "DroppedOff" -> "تم الإنزال"
    "Exited" -> "نزل من الحافلة"
    "Absent" -> "غائب"
    "Exception" -> "حالة استثنائية"
    else -> status
}

/**
 * OnBoard and Boarded share both a label and a color. DroppedOff and Exited share Success but keep
 * distinct labels, and Absent and Exception share Error.
 */
internal fun transportStatusColor(status: String): Color = when (status) {
    "WaitingForPickup" -> AppColorTokens.Warning
    "OnBoard", "Boarded" -> AppColorTokens.Info
    "DroppedOff", "Exited" -> AppColorTokens.Success
    "Absent", "Exception" -> AppColorTokens.Error
    else -> AppColorTokens.Neutral500
}
