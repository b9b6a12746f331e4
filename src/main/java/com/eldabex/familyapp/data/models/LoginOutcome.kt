/*
 * A sealed login result holds either a ready session or the school contexts the user must choose
 * between.
 */
package com.eldabex.familyapp.data.models

sealed interface LoginOutcome {
    data class Authenticated(
        val session: GuardianSession
    ) : LoginOutcome

    data class TenantSelectionRequired(
        val contexts: List<GuardianSchoolContext>
    ) : LoginOutcome
}
