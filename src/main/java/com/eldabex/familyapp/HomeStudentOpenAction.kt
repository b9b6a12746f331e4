/*
 * Binds a callback to one student as a no-argument action that passes the student's details to the
 * callback.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.models.StudentSummary

internal class HomeStudentOpenAction(
    private val open: (StudentDetails) -> Unit,
    private val student: StudentSummary
) : Function0<Unit> {
    override fun invoke() {
        open(student.toDetails())
    }
}
