package com.eldabex.familyapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.ui.theme.AppSpacing
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The children of the selected school (or all schools) as cards; a card opens the child's detail.
 */
@Composable
internal fun ChildrenTab(students: List<StudentSummary>, loading: Boolean, navigate: (Route) -> Unit) {
    val open: (StudentDetails) -> Unit = { navigate(Route.Detail(it)) }
    LazyColumn(contentPadding = PaddingValues(AppSpacing.lg), verticalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
        if (loading && students.isEmpty()) item(content = AppComposables.statusSkeletonItem)
        else if (students.isEmpty()) item(content = AppComposables.noChildrenItem)
        items(students.size, key = { students[it].id }) { StudentListItem(it, students, open) }
    }
}

private val schoolPalette = listOf(Color(0xFF3661E3), Color(0xFF16835B), Color(0xFFB76A00), Color(0xFF8E44AD), Color(0xFF00838F), Color(0xFFC2185B))

/**
 * A stable colour per school, so each school keeps its tint across screens; "" has one too.
 */
internal fun schoolColor(tenantId: String): Color = schoolPalette[Math.floorMod(tenantId.hashCode(), schoolPalette.size)]

/**
 * An ISO instant as local HH:mm; text that isn't an instant comes back unchanged.
 */
internal fun localTime(utc: String): String = runCatching {
    val time = Instant.parse(utc).toLocalDateTime(TimeZone.currentSystemDefault())
    "%02d:%02d".format(time.hour, time.minute)
}.getOrDefault(utc)
