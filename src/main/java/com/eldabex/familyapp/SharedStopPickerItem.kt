/*
 * Draws one shared transport stop as a row in a lazy list, with its colors, border and icon tint
 * switched on the stop's isSelected flag. The trailing slot shows one of three things: a label for
 * the current stop, a spinner while this row's choice is being submitted, or a choose button. The
 * button does not select anything itself. It writes the stop into pendingSelection for the caller
 * to act on. The caller signals an in-flight choice through selectingSharedStop, using the same
 * "usage:id" key built here.
 */
package com.eldabex.familyapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.eldabex.familyapp.data.models.GuardianSharedTransportStop
import com.eldabex.familyapp.ui.theme.AppRadius
import com.eldabex.familyapp.ui.theme.AppSpacing

@Composable
internal fun LazyItemScope.SharedStopPickerItem(
    items: List<GuardianSharedTransportStop>,
    usage: String,
    selectingSharedStop: String?,
    fromCache: Boolean,
    pendingSelection: MutableState<GuardianSharedTransportStop?>,
    index: Int,
) {
        // index must be within items' bounds, or the list lookup throws.
        val stop = items[index]

        // The usage prefix keeps rows for different usages distinct even when they share a stop
        // id, e.g. usage "a" and id 7 give "a:7".
        val key = "$usage:${stop.id}"

        // The selected row gets a more opaque primary-container fill (alpha 0.55) than unselected
        // rows (alpha 0.45 over surfaceVariant).
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(AppRadius.md),
            color = (
                    if (stop.isSelected) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    }
                    ).copy(
                        alpha = if (stop.isSelected) {
                            0.55f
                        } else {
                            0.45f
                        },
                    ),
            border = BorderStroke(
                1.dp,
                if (stop.isSelected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.outlineVariant
                },
            ),
        ) {
            Row(
                modifier = Modifier.padding(AppSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            ) {
                Icon(
                    imageVector = Icons.Default.LocationOn,
                    contentDescription = null,
                    tint = if (stop.isSelected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
                // weight(1f) gives the text column all leftover width, so the trailing label,
                // spinner or button stays at the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // ifBlank maps empty or whitespace-only names to null, so they also fall back
                    // to the fixed label.
                    Text(
                        text = stop.displayName?.ifBlank { null } ?: "نقطة تجمع",
                        fontWeight = FontWeight.SemiBold,
                    )

                    // A null or blank description adds no second line at all, and a long one is
                    // cut to two lines with an ellipsis.
                    stop.description?.ifBlank { null }?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                when {
                    // Branch order matters: a selected stop shows its label even if its key
                    // matches selectingSharedStop, so it never shows the spinner.
                    stop.isSelected -> {
                        Text(
                            text = "الحالية",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }

                    // Only the row whose key equals the in-flight key shows progress. Other rows
                    // fall through to a disabled button.
                    selectingSharedStop == key -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp,
                        )
                    }

                    else -> {
                        // remember(stop) reuses the click lambda across recompositions until the
                        // stop changes. The button is enabled only when no choice is in flight and
                        // the data is not from cache.
                        TextButton(
                            onClick = remember(stop) {
                                { pendingSelection.value = stop }
                            },
                            enabled = (selectingSharedStop == null) &&
                                    !fromCache,
                            content = AppComposables.chooseText,
                        )
                    }
                }
            }
        }
}
