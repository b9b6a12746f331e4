package com.eldabex.familyapp

import com.eldabex.familyapp.data.models.StudentSummary

/**
 * Adapts a per-summary key function to the index-based form; index must be within items.
 */
private class StudentItemKey(
    private val key: (StudentSummary) -> Any,
    private val items: List<StudentSummary>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
