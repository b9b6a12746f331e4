package com.eldabex.familyapp.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.eldabex.familyapp.settings.AppStringKey
import com.eldabex.familyapp.settings.Localization

/**
 * Every callback is a no-op, so taps change nothing.
 */
internal val loginScreenDefault: @Composable () -> Unit = { LoginScreen(LoginUiState(), null, onLanguageClick = {}, onLogin = { _, _ -> }, onRegisterClick = {}) }

/**
 * Layout direction is forced here rather than taken from the "ar" language argument, so this
 * variant shows right-to-left mirroring even when the host composition is left-to-right.
 */
internal val loginScreenRtl: @Composable () -> Unit = { CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) { loginScreenArabic() } }

/**
 * Only the language argument changes. The layout direction stays whatever the caller provides, so
 * this alone renders left-to-right unless wrapped as above.
 */
internal val loginScreenArabic: @Composable () -> Unit = {
    com.eldabex.familyapp.ui.screen.LoginScreen(com.eldabex.familyapp.ui.screen.LoginUiState(), null, currentLanguage = "ar", onLanguageClick = {}, onLogin = { _, _ -> }, onRegisterClick = {})
}

internal val loginScreenDefaultAlt: @Composable () -> Unit = { LoginScreen(LoginUiState(), null, onLanguageClick = {}, onLogin = { _, _ -> }, onRegisterClick = {}) }

internal val loginScreenLoading: @Composable () -> Unit = { LoginScreen(LoginUiState(isLoading = true), null, onLanguageClick = {}, onLogin = { _, _ -> }, onRegisterClick = {}) }

/**
 * The error text is looked up through Localization each time the lambda composes, so it follows
 * Localization's current language, not currentLanguage.
 */
internal val loginScreenPhoneInvalid: @Composable () -> Unit = { LoginScreen(LoginUiState(phoneError = Localization.text(AppStringKey.PHONE_INVALID)), null, onLanguageClick = {}, onLogin = { _, _ -> }, onRegisterClick = {}) }

internal val loginScreenPasswordRequired: @Composable () -> Unit = { LoginScreen(LoginUiState(passwordError = Localization.text(AppStringKey.PASSWORD_REQUIRED)), null, onLanguageClick = {}, onLogin = { _, _ -> }, onRegisterClick = {}) }

internal val loginScreenUnexpectedError: @Composable () -> Unit = { LoginScreen(LoginUiState(generalError = Localization.text(AppStringKey.UNEXPECTED_ERROR)), null, onLanguageClick = {}, onLogin = { _, _ -> }, onRegisterClick = {}) }

internal val loginScreenDefaultAlt2: @Composable () -> Unit = { LoginScreen(LoginUiState(), null, onLanguageClick = {}, onLogin = { _, _ -> }, onRegisterClick = {}) }
