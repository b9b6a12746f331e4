/*
 * Exposes an account-deletion API request as a suspend function from token to result, with the
 * password fixed at construction.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.AccountDeletionResult

internal class ParentShellAccountDeletionRequest(
    private val api: GuardianApi,
    private val password: String,
) : suspend (String) -> AccountDeletionResult {
    override suspend fun invoke(token: String): AccountDeletionResult =
        api.requestAccountDeletion(token, password)
}
