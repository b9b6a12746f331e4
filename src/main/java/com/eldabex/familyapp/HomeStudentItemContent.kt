package com.eldabex.familyapp

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember

import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.models.StudentSummary

/**
 * Items of the home student list; each row is an ExceptionalTripCard that opens the
 * student's details.
 */
internal fun LazyListScope.homeStudentItems(
    items: List<StudentSummary>,
    open: (StudentDetails) -> Unit
) = items(items, key = { it.id }) { student ->
    // The click action is recreated only when the open callback or the student changes, so
    // the card receives a stable lambda.
    val onClick = remember(open, student) {
        HomeStudentOpenAction(
            open = open,
            student = student
        )
    }
    ExceptionalTripCard(
        student = student,
        onClick = onClick
    )
}
