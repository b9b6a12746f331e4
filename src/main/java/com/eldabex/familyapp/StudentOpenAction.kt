/*
 * Builds a StudentDetails from a list summary and passes it to a caller-supplied callback when the
 * action is invoked.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.models.StudentSummary

/**
 * Opens the student's details, built from the list summary.
 */
internal class StudentOpenAction(
    private val open: (StudentDetails) -> Unit,
    private val student: StudentSummary
) : () -> Unit {
    override fun invoke() {
        open(student.toDetails())
    }
}

/**
 * Copies each same-named summary field into StudentDetails; no lookup happens here.
 */
internal fun StudentSummary.toDetails(): StudentDetails =
    StudentDetails(
        id = id,
        fullName = fullName,
        studentNumber = studentNumber,
        grade = grade,
        section = section,
        transport = transport,
        tenantId = tenantId,
        schoolName = schoolName
    )
