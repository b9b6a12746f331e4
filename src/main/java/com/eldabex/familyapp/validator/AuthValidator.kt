/*
 * Checks raw phone and password input and returns localized error text for each failing field,
 * looked up in the configured language.
 */
package com.eldabex.familyapp.validator

import com.eldabex.familyapp.settings.AppStringKey
import com.eldabex.familyapp.settings.Localization

class AuthValidator(private val language: String = "en") {
    fun validate(phone: String, password: String): AuthValidationResult {
        val digits = phone.filter { it.isDigit() }
        // The phone must consist of digits only, 6 to 15 of them
        val phoneError = when {
            // Input with no digits at all, such as "abc", gets the required message rather than
            // the invalid one.
            digits.isBlank() -> Localization.text(AppStringKey.PHONE_REQUIRED, language)
            // Any non-digit makes the two lengths differ, so "+963 944" fails even though it holds
            // six digits.
            digits.length !in 6..15 || digits.length != phone.length -> Localization.text(AppStringKey.PHONE_INVALID, language)
            else -> null
        }
        val passwordError = when {
            // Only blankness is checked, so any non-blank password passes.
            password.isBlank() -> Localization.text(AppStringKey.PASSWORD_REQUIRED, language)
            else -> null
        }
        return AuthValidationResult(phoneError, passwordError)
    }
}
