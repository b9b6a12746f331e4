package com.eldabex.familyapp

import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.models.StudentSummary

/**
 * Builds full details from a list summary so the detail screen can open before any fresh fetch,
 * copying each field unchanged.
 */
private class StudentOpenAction(
    private val open: (StudentDetails) -> Unit,
    private val student: StudentSummary
) : () -> Unit {
    override fun invoke() {
        open(
            StudentDetails(
                id = student.id,
                fullName = student.fullName,
                studentNumber = student.studentNumber,
                grade = student.grade,
                section = student.section,
                transport = student.transport,
                tenantId = student.tenantId,
                schoolName = student.schoolName
            )
        )
    }
}
