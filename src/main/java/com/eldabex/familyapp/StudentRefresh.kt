/*
 * Reloads one student through the session and writes the result into Compose state. The result is
 * written only if this call is still the latest request, and the loading flag is cleared in every
 * case.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.session.GuardianSessionManager

internal suspend fun refreshStudent(
    session: GuardianSessionManager,
    initial: StudentDetails,
    request: Int,
    journeyRequest: MutableIntState,
    student: MutableState<StudentDetails>,
    journeyLoading: MutableState<Boolean>
) {
    // runCatching absorbs any failure, including requireNotNull on a null tenantId, and leaves the
    // shown student unchanged.
    runCatching {
        session.freshStudent(requireNotNull(initial.tenantId), initial.id)
    }.onSuccess { refreshed ->
        // Only apply the result if no newer refresh has been requested meanwhile.
        if (request == journeyRequest.intValue) {
            // schoolName always comes from the initial value rather than the reloaded one.
            student.value = refreshed.copy(schoolName = initial.schoolName)
        }
    }
    // This runs after success, failure and stale results alike; for example, request 2 finishing
    // after journeyRequest became 3 still clears loading.
    journeyLoading.value = false
}
