package com.eldabex.familyapp

import com.eldabex.familyapp.data.models.StudentSummary

/**
 * Adapts a per-summary content type function to index lookups; index must be within items.
 */
private class StudentItemContentType(
    private val contentType: (StudentSummary) -> Any?,
    private val items: List<StudentSummary>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
