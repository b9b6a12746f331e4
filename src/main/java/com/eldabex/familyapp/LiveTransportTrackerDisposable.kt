/*
 * Stops live location tracking for one student when the enclosing disposable effect leaves
 * composition.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.DisposableEffectResult

import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.tracking.GuardianRunLocationClient

internal class LiveTransportTrackerDisposable(
    private val tracker: GuardianRunLocationClient,
    private val initial: StudentDetails,
) : DisposableEffectResult {
    override fun dispose() {
        // Uses the initial student's id and tenant, not any refreshed copy.
        tracker.unsubscribeStudent(initial.id, initial.tenantId)
    }
}
