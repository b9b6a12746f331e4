/*
 * Holds composable lambdas that each render LoginScreen in one fixed state: default, loading, a
 * field or server error, or Arabic with and without right-to-left layout. Every lambda passes null
 * as the second argument and no-op callbacks, so country clicks and login attempts do nothing.
 * Only the LoginUiState, the language and, for one, the layout direction vary.
 */
package com.eldabex.familyapp.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.eldabex.familyapp.settings.AppStringKey
import com.eldabex.familyapp.settings.Localization

internal val loginScreenDefault: @Composable () -> Unit = { LoginScreen(LoginUiState(), null, onCountryClick = {}, onLogin = { _, _ -> }, onLoginSuccess = {}) }

/**
 * loginScreenArabic is read only when this lambda runs, so it may be declared below. Providing Rtl
 * here flips the layout, while loginScreenArabic alone keeps the surrounding direction.
 */
internal val loginScreenRtl: @Composable () -> Unit = { CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) { loginScreenArabic() } }

/**
 * Only the language argument changes; the state stays at LoginUiState defaults.
 */
internal val loginScreenArabic: @Composable () -> Unit = {
    LoginScreen(LoginUiState(), null, language = "ar", onCountryClick = {}, onLogin = { _, _ -> }, onLoginSuccess = {})
}

internal val loginScreenDefaultAlt: @Composable () -> Unit = { LoginScreen(LoginUiState(), null, onCountryClick = {}, onLogin = { _, _ -> }, onLoginSuccess = {}) }

/**
 * Sets only isLoading; every other LoginUiState field keeps its default.
 */
internal val loginScreenLoading: @Composable () -> Unit = { LoginScreen(LoginUiState(isLoading = true), null, onCountryClick = {}, onLogin = { _, _ -> }, onLoginSuccess = {}) }

/**
 * The error text is looked up through Localization each time the lambda composes, so it follows
 * Localization's current language, not the language argument.
 */
internal val loginScreenPhoneInvalid: @Composable () -> Unit = { LoginScreen(LoginUiState(phoneError = Localization.text(AppStringKey.PHONE_INVALID)), null, onCountryClick = {}, onLogin = { _, _ -> }, onLoginSuccess = {}) }

/**
 * Sets passwordError alone, so the phone and server error fields stay at their defaults.
 */
internal val loginScreenPasswordRequired: @Composable () -> Unit = { LoginScreen(LoginUiState(passwordError = Localization.text(AppStringKey.PASSWORD_REQUIRED)), null, onCountryClick = {}, onLogin = { _, _ -> }, onLoginSuccess = {}) }

internal val loginScreenUnexpectedError: @Composable () -> Unit = { LoginScreen(LoginUiState(serverError = Localization.text(AppStringKey.UNEXPECTED_ERROR)), null, onCountryClick = {}, onLogin = { _, _ -> }, onLoginSuccess = {}) }

internal val loginScreenDefaultAlt2: @Composable () -> Unit = { LoginScreen(LoginUiState(), null, onCountryClick = {}, onLogin = { _, _ -> }, onLoginSuccess = {}) }
