/*
 * Renders a phone-and-password login form inside an auth layout, with strings and layout direction
 * chosen by the given language. Typed text, the submit flag, password visibility and picker
 * visibility live in local Compose state. Loading, field errors, server and success messages and
 * the success flag come from the caller's LoginUiState. Tapping the country selector hides the
 * keyboard, notifies the caller and opens a picker sheet whose choice goes back through
 * onCountryChanged. Submitting calls onLogin only when local validation passes, and a success flag
 * in state triggers onLoginSuccess from an effect.
 */
package com.eldabex.familyapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.eldabex.familyapp.parentCopy
import com.eldabex.familyapp.data.models.CountryOption
import com.eldabex.familyapp.settings.AppStringKey
import com.eldabex.familyapp.settings.Localization
import com.eldabex.familyapp.ui.components.button.AppPrimaryButton
import com.eldabex.familyapp.ui.components.input.AppPhoneTextField
import com.eldabex.familyapp.ui.components.input.AppTextField
import com.eldabex.familyapp.ui.components.input.CountryPickerSheet
import com.eldabex.familyapp.ui.components.input.supportedCountries
import com.eldabex.familyapp.ui.theme.AppRadius
import com.eldabex.familyapp.ui.theme.AppSpacing
import com.eldabex.familyapp.ui.theme.AppTheme
import com.eldabex.familyapp.ui.theme.appLayoutDirection
import com.eldabex.familyapp.ui.view.AuthLayoutView
import com.eldabex.familyapp.validator.AuthValidator

/**
 * The caller owns both the UI state and the selected country, so the screen never changes the
 * country itself; it only reports picks through onCountryChanged.
 */
@Composable
fun LoginScreen(
    state: LoginUiState,
    country: CountryOption?,
    language: String = "en",
    onCountryClick: () -> Unit,
    onCountryChanged: (CountryOption) -> Unit = {},
    onLogin: (String, String) -> Unit,
    onLoginSuccess: () -> Unit
) {
    // These four values use plain remember, so they reset when the activity is recreated, while
    // showCountryPicker uses rememberSaveable and keeps the sheet open across that.
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var submitted by remember { mutableStateOf(false) }
    var passwordVisible by remember { mutableStateOf(false) }
    var showCountryPicker by rememberSaveable { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current
    // The lookup lambda is remembered per language, so the same function instance is reused until
    // the language changes.
    val t = remember(language) { { key: AppStringKey -> Localization.text(key, language) } }

    // A new validator is built and validation runs on every recomposition, so the result always
    // matches the current phone and password text.
    val validator = AuthValidator(language)
    val validation = validator.validate(phone, password)
    // Server-side errors take precedence; local validation errors only show after a submit attempt.
    val phoneError = state.phoneError ?: if (submitted) validation.phoneError else null
    val passwordError = state.passwordError ?: if (submitted) validation.passwordError else null

    // Keyed on the success flag, this effect restarts only when the flag changes, so
    // onLoginSuccess runs once per change to true rather than on every recomposition.
    LaunchedEffect(state.loginSucceeded) {
        if (state.loginSucceeded) {
            onLoginSuccess()
        }
    }

    // Everything inside gets the direction returned by appLayoutDirection(language) in place of
    // the surrounding one; the Arabic preview passes "ar" to exercise this.
    CompositionLocalProvider(LocalLayoutDirection provides appLayoutDirection(language)) {
        AuthLayoutView(
            t(AppStringKey.APP_LOGO),
            t(AppStringKey.WELCOME),
            t(AppStringKey.LOGIN_SUBTITLE)
        ) {
            // Arguments are positional, and the last one disables the field while a login request
            // is loading.
            AppPhoneTextField(
                phone,
                { phone = it },
                country,
                {
                    // Hiding the keyboard first keeps it from covering the sheet; onCountryClick
                    // is still called, but the screen opens its own picker as well.
                    keyboardController?.hide()
                    onCountryClick()
                    showCountryPicker = true
                },
                t(AppStringKey.PHONE_LABEL),
                t(AppStringKey.PHONE_PLACEHOLDER),
                phoneError,
                !state.isLoading
            )

            Spacer(Modifier.height(18.dp))

            // Like the phone field, the password field is disabled during loading and masked
            // unless passwordVisible has been toggled on.
            AppTextField(
                value = password,
                onValueChange = { password = it },
                label = t(AppStringKey.PASSWORD_LABEL),
                placeholder = t(AppStringKey.PASSWORD_PLACEHOLDER),
                enabled = !state.isLoading,
                error = passwordError,
                isPassword = true,
                passwordVisible = passwordVisible,
                onTogglePasswordVisibility = { passwordVisible = !passwordVisible },
                showPasswordLabel = t(AppStringKey.SHOW_PASSWORD),
                hidePasswordLabel = t(AppStringKey.HIDE_PASSWORD),
                imeAction = ImeAction.Done,
                cornerRadius = AppRadius.lg
            )

            // A server error and a success message can both be non-null and are then shown
            // together, each text passed through parentCopy first.
            state.serverError?.let { serverError ->
                Text(
                    text = parentCopy(serverError),
                    modifier = Modifier
                        .padding(top = AppSpacing.md)
                        .background(
                            MaterialTheme.colorScheme.errorContainer,
                            RoundedCornerShape(AppRadius.sm)
                        )
                        .padding(AppSpacing.md),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            state.successMessage?.let { successMessage ->
                Text(
                    text = parentCopy(successMessage),
                    modifier = Modifier
                        .padding(top = AppSpacing.md)
                        .background(
                            MaterialTheme.colorScheme.secondaryContainer,
                            RoundedCornerShape(AppRadius.sm)
                        )
                        .padding(AppSpacing.md),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Spacer(Modifier.height(30.dp))

            // While state.isLoading is true, the button is given the loading label instead of the
            // login label.
            AppPrimaryButton(
                t(AppStringKey.LOGIN_BUTTON),
                t(AppStringKey.LOGIN_LOADING),
                state.isLoading,
                {
                    // The flag is set even when validation fails, so local errors appear and then
                    // stay live as the user types; for example, an empty phone and a tap shows
                    // validation.phoneError unless state.phoneError is set.
                    submitted = true
                    // The captured validation comes from the same composition as the captured
                    // phone and password, so onLogin only receives text that passed validation.
                    if (validation.isValid) {
                        keyboardController?.hide()
                        onLogin(phone, password)
                    }
                }
            )
        }
    }

    // The sheet sits outside the CompositionLocalProvider block, so it does not get that
    // provider's layout direction and receives the language directly instead.
    if (showCountryPicker) {
        CountryPickerSheet(
            supportedCountries,
            country,
            t(AppStringKey.SELECT_COUNTRY),
            t(AppStringKey.COUNTRY_SEARCH),
            language,
            {
                // Picking a country reports it and closes the sheet, while the dismiss callback
                // only closes it without reporting anything.
                onCountryChanged(it)
                showCountryPicker = false
            },
            { showCountryPicker = false }
        )
    }
}

/**
 * Each preview wraps the screen in AppTheme and uses no-op callbacks with the first supported
 * country, changing only the state, language or theme.
 */
@Composable
private fun LoginNormalPreview() {
    AppTheme {
        LoginScreen(
            state = LoginUiState(),
            country = supportedCountries.first(),
            onCountryClick = {},
            onLogin = { _, _ -> },
            onLoginSuccess = {}
        )
    }
}

/**
 * The "ar" language changes both the looked-up strings and the layout direction provided to the
 * form.
 */
@Composable
private fun LoginArabicPreview() {
    AppTheme {
        LoginScreen(
            state = LoginUiState(),
            country = supportedCountries.first(),
            language = "ar",
            onCountryClick = {},
            onLogin = { _, _ -> },
            onLoginSuccess = {}
        )
    }
}

@Composable
private fun LoginDarkPreview() {
    AppTheme(darkTheme = true) {
        LoginScreen(
            state = LoginUiState(),
            country = supportedCountries.first(),
            onCountryClick = {},
            onLogin = { _, _ -> },
            onLoginSuccess = {}
        )
    }
}

/**
 * The loading state disables both fields and switches the button to its loading label.
 */
@Composable
private fun LoginLoadingPreview() {
    AppTheme {
        LoginScreen(
            state = LoginUiState(isLoading = true),
            country = supportedCountries.first(),
            onCountryClick = {},
            onLogin = { _, _ -> },
            onLoginSuccess = {}
        )
    }
}

/**
 * The phone error comes from state, so it shows without a submit, since state errors take
 * precedence over local validation.
 */
@Composable
private fun LoginPhoneErrorPreview() {
    AppTheme {
        LoginScreen(
            state = LoginUiState(phoneError = "ERR_PHONE_INVALID"),
            country = supportedCountries.first(),
            onCountryClick = {},
            onLogin = { _, _ -> },
            onLoginSuccess = {}
        )
    }
}

@Composable
private fun LoginPasswordErrorPreview() {
    AppTheme {
        LoginScreen(
            state = LoginUiState(passwordError = "ERR_PASSWORD_REQUIRED"),
            country = supportedCountries.first(),
            onCountryClick = {},
            onLogin = { _, _ -> },
            onLoginSuccess = {}
        )
    }
}

/**
 * The server error is rendered in the error-container box below the password field after going
 * through parentCopy.
 */
@Composable
private fun LoginServerErrorPreview() {
    AppTheme {
        LoginScreen(
            state = LoginUiState(serverError = "ERR_INVALID_CREDENTIALS"),
            country = supportedCountries.first(),
            onCountryClick = {},
            onLogin = { _, _ -> },
            onLoginSuccess = {}
        )
    }
}

@Composable
private fun LoginSmallPreview() {
    AppTheme {
        LoginScreen(
            state = LoginUiState(),
            country = supportedCountries.first(),
            onCountryClick = {},
            onLogin = { _, _ -> },
            onLoginSuccess = {}
        )
    }
}
