/*
 * Binds a callback to one home insight as a no-argument action. When invoked, the action opens
 * that insight student's details.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.data.dashboard.GuardianHomeStudentInsight
import com.eldabex.familyapp.data.models.StudentDetails

internal class HomeInsightOpenAction(
    private val open: (StudentDetails) -> Unit,
    private val insight: GuardianHomeStudentInsight
) : Function0<Unit> {
    override fun invoke() {
        open(insight.student.toDetails())
    }
}
