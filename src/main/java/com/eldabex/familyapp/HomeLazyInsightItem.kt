package com.eldabex.familyapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.eldabex.familyapp.data.dashboard.GuardianHomeStudentInsight

/**
 * A single latest-insight card child of the Home list.
 */
private class HomeLazyInsightItem(
    private val items: List<GuardianHomeStudentInsight>,
    private val open: (GuardianHomeStudentInsight) -> Unit,
) {
    @Composable
    fun Content(itemScope: LazyItemScope, index: Int) {
        // The index must be valid for items; an out-of-range index throws.
        val insight = items[index]
        // Scoped to `insight` so a reordered/updated slot rebinds fresh (no stale captured closure).
        val openInsight = remember(open, insight) { homeInsightOpenAction(open, insight) }
        // itemScope is not used here; the card gets only the insight and its remembered open
        // action.
        GuardianLatestStatusCard(insight, openInsight)
    }
}
