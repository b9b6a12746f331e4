/*
 * Runs a password change through the session's authorized call and reports the outcome through a
 * single callback.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.api.GuardianErrorContext
import com.eldabex.familyapp.data.api.userFacingMessage
import com.eldabex.familyapp.data.session.GuardianSessionManager

import kotlinx.coroutines.CoroutineScope

internal class ParentShellPasswordChange(
    private val session: GuardianSessionManager,
    private val api: GuardianApi,
    private val current: String,
    private val next: String,
    private val complete: (String?) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // complete receives null on success; on any caught failure it receives that error's
        // user-facing message for a mutation context.
        complete(runCatching { session.authorized { api.changePassword(it, current, next) } }.exceptionOrNull()?.userFacingMessage(GuardianErrorContext.Mutation))
    }
}
