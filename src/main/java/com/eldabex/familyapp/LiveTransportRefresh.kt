package com.eldabex.familyapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.session.GuardianSessionManager

import kotlinx.coroutines.CoroutineScope

// Fetches the fresh student; on success, and only if no newer refresh was requested meanwhile,
// publishes it (keeping the initial school name) and marks it verified. Failures are ignored.
// The journey loading flag is cleared in every case.
internal class LiveTransportRefresh(
    private val session: GuardianSessionManager,
    private val initial: StudentDetails,
    private val request: Int,
    private val refreshRequest: MutableIntState,
    private val student: MutableState<StudentDetails>,
    private val verified: MutableState<Boolean>,
    private val journeyLoading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // A null tenant throws inside runCatching, so it counts as a failed fetch and nothing
            // is published.
            val tenant = requireNotNull(initial.tenantId)
            session.freshStudent(tenant, initial.id)
        }.onSuccess { fresh ->
            if (request == refreshRequest.intValue) {
                student.value = fresh.copy(schoolName = initial.schoolName)
                verified.value = true
            }
        }
        // This sits outside runCatching, so the flag clears after success, a stale result or a
        // failure alike.
        journeyLoading.value = false
    }
}
