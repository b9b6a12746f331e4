/*
 * Outcome of an account refresh: a new session, a retryable failure with its cause, or expiry.
 */
package com.eldabex.familyapp.data.session

import com.eldabex.familyapp.data.models.GuardianSession

sealed interface RefreshResult {
    data class Success(val session: GuardianSession) : RefreshResult
    data class TemporarilyUnavailable(val cause: Throwable) : RefreshResult
    data object DefinitivelyExpired : RefreshResult
}
