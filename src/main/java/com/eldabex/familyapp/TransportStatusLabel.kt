package com.eldabex.familyapp

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.eldabex.familyapp.ui.theme.AppSpacing

@Composable
private fun transportStatusLabel(status: String) {
    // Text and color both derive from the same status string, so one label stays consistent.
    Text(
        transportText(status),
        modifier = Modifier.padding(horizontal = AppSpacing.sm, vertical = AppSpacing.xs),
        style = MaterialTheme.typography.labelSmall,
        color = transportStatusColor(status)
    )
}
