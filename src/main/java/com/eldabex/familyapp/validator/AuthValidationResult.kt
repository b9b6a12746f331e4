/*
 * Holds per-field login error messages; null means that field passed.
 */
package com.eldabex.familyapp.validator

data class AuthValidationResult(
    val phoneError: String? = null,
    val passwordError: String? = null,
) {
    val isValid: Boolean get() = phoneError == null && passwordError == null
}
