package com.eldabex.familyapp

import com.eldabex.familyapp.data.session.GuardianAppComposition

/**
 * Route data taken from a transport push; only studentId is required.
 */
internal data class TransportPushRoute(
    val studentId: String,
    val transportRunId: String?,
    val tenantId: String?,
    val eventId: String?
) {
    /**
     * The student's live map while the run can be tracked, otherwise its detail; a push without a
     * tenant is matched to the student's school.
     */
    suspend fun route(): Route {
        val session = GuardianAppComposition.session
        val tenant = tenantId ?: requireNotNull(session.students().first { it.id == studentId }.tenantId)
        val student = session.freshStudent(tenant, studentId)
        return if (student.transport?.canTrack == true) Route.Live(student) else Route.Detail(student)
    }
}
