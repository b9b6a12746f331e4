package com.eldabex.familyapp

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember

import com.eldabex.familyapp.data.dashboard.GuardianHomeStudentInsight
import com.eldabex.familyapp.data.models.StudentDetails

/**
 * The latest-insight card children of the Home list.
 */
internal fun LazyListScope.homeLazyInsightItems(
    items: List<GuardianHomeStudentInsight>,
    open: (StudentDetails) -> Unit,
) = items(items, key = { "insight-" + it.student.id }) { insight ->
    // Scoped to `insight` so a reordered/updated slot rebinds fresh (no stale captured closure).
    val openInsight = remember(open, insight) { HomeInsightOpenAction(open, insight) }
    GuardianLatestStatusCard(insight, openInsight)
}
