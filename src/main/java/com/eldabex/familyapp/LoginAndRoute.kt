/*
 * Logs a guardian in using the selected country's dial code. On success it resets the login state,
 * switches the route to the shell and syncs push registration. On failure it stores a user-facing
 * login error. Only the dial-code lookup and the login call sit inside runCatching.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.api.GuardianErrorContext
import com.eldabex.familyapp.data.api.userFacingMessage
import com.eldabex.familyapp.data.models.CountryOption
import com.eldabex.familyapp.data.session.GuardianSessionManager
import com.eldabex.familyapp.notifications.PushRegistrationHooks
import com.eldabex.familyapp.ui.screen.LoginUiState

internal suspend fun loginAndRoute(
    sessionManager: GuardianSessionManager,
    phone: String,
    password: String,
    selectedCountry: MutableState<CountryOption>,
    loginState: MutableState<LoginUiState>,
    routeState: MutableState<Route>,
) {
    runCatching {
        // A null dial code falls back to "+963".
        val dialCode = selectedCountry.value.dialCode ?: "+963"
        sessionManager.login(dialCode, phone, password)
    }.onSuccess {
        // A default LoginUiState clears any earlier serverError before leaving the login screen.
        loginState.value = LoginUiState()
        routeState.value = Route.Shell
        // Push sync happens only after a successful login and after the route has changed.
        PushRegistrationHooks.sync()
    }.onFailure { throwable ->
        loginState.value = LoginUiState(
            serverError = throwable.userFacingMessage(GuardianErrorContext.Login),
        )
    }
}
