/*
 * Defines the app's navigation destinations as a sealed set, so an exhaustive when over Route must
 * handle every screen; the objects carry no data, while the data classes carry the student, run or
 * notification being shown.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.data.models.GuardianServicePoint
import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.models.StudentSummary

internal sealed interface Route {
    data object Loading : Route
    data object Login : Route
    data object Shell : Route
    data class Detail(val student: StudentDetails) : Route
    data class Live(val student: StudentDetails) : Route
    data class Historical(val student: StudentSummary, val transportRunId: String) : Route
    /**
     * By default there is no existing point, revision is zero and preferredUsage is 3; a different
     * revision makes otherwise equal Points unequal.
     */
    data class Point(
        val student: StudentDetails,
        val existing: GuardianServicePoint? = null,
        val revision: Long = 0L,
        val preferredUsage: Int = 3,
    ) : Route
    data class Notifications(val notificationId: String? = null) : Route
}
