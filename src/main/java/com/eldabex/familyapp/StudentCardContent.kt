/*
 * Renders one student's summary card from a StudentSummary, with no state of its own. The top row
 * shows an initial avatar, the name, a grade and section line, an optional school line and a
 * disclosure icon. Below it, optional transport lines follow: a status pill, a drop-off time and
 * the vehicle name. Colours and strings come from helper functions keyed by the tenant id or the
 * transport status.
 */
package com.eldabex.familyapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.ui.components.navigation.AppDisclosureIcon
import com.eldabex.familyapp.ui.text.isolateLeftToRightWhenNeeded
import com.eldabex.familyapp.ui.theme.AppRadius
import com.eldabex.familyapp.ui.theme.AppSpacing

/**
 * يعرض محتوى بطاقة طالب داخل حاوية بطاقة موحدة.
 */
@Composable
internal fun StudentCardContent(
    student: StudentSummary
) {
    // Arrangement.spacedBy puts 6dp between the header row and each optional transport line, and
    // adds no gap for lines that are skipped.
    Column(
        modifier = Modifier.padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center
            ) {
                // take(1) keeps only the first character of the name. An empty fullName gives an
                // empty string, so the circle is drawn with no letter.
                Text(
                    student.fullName.take(1),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Spacer(Modifier.width(AppSpacing.sm))
            // weight(1f) gives this column all the width left over, which keeps the disclosure
            // icon at the far end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(student.fullName, style = MaterialTheme.typography.titleMedium)
                // listOfNotNull drops a null grade or section, and each remaining value is trimmed
                // and joined with " · ". For example, grade "5 " and section "B" give "5 · B". The
                // fallback label is used only when both are null or the one value present is
                // blank. Two blank values still give " · ".
                val gradeSection = listOfNotNull(student.grade, student.section)
                    .joinToString(" · ") { it.trim() }.ifBlank { "بيانات الطالب" }
                Text(
                    gradeSection, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The null check smart-casts schoolName, so it can be passed to Text below.
                if (student.schoolName != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A null tenantId is replaced with an empty string before the school
                        // colour is looked up.
                        Icon(
                            Icons.Default.School, contentDescription = "مدرسة ${student.schoolName}",
                            modifier = Modifier.size(14.dp),
                            tint = schoolColor(student.tenantId ?: "")
                        )
                        Spacer(Modifier.width(AppSpacing.xs))
                        Text(
                            student.schoolName,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            AppDisclosureIcon(contentDescription = parentCopy("فتح بيانات الطالب"))
        }
        val statusTag = student.transport?.studentStatus
        // The pill background uses the status colour at 12% alpha, while the label uses the same
        // colour at full strength.
        if (statusTag != null) Surface(
            shape = RoundedCornerShape(AppRadius.full),
            color = transportStatusColor(statusTag).copy(alpha = .12f)
        ) {
            Text(
                transportText(statusTag), modifier = Modifier.padding(
                    horizontal = 8.dp,
                    vertical = 3.dp
                ),
                color = transportStatusColor(statusTag),
                style = MaterialTheme.typography.labelSmall
            )
        }
        // The time is shown only when the status equals "DroppedOff" exactly, with matching case,
        // and a last event timestamp exists.
        if (student.transport?.studentStatus == "DroppedOff" && student.transport.lastEventAtUtc != null) Text(localTime(student.transport.lastEventAtUtc), style = MaterialTheme.typography.bodySmall)
        // The vehicle name goes through isolateLeftToRightWhenNeeded before it is placed after the
        // Arabic label prefix.
        if (student.transport?.vehicleName != null) Text(
            "الحافلة: ${
                isolateLeftToRightWhenNeeded(
                    student.transport.vehicleName
                )
            }",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
        )
    }
}
