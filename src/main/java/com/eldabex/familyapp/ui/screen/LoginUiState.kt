/*
 * Holds an immutable snapshot of loading, success and per-field error text for login.
 */
package com.eldabex.familyapp.ui.screen

data class LoginUiState(
    val isLoading: Boolean = false,
    val serverError: String? = null,
    val successMessage: String? = null,
    val loginSucceeded: Boolean = false,
    val phoneError: String? = null,
    val passwordError: String? = null,
)
