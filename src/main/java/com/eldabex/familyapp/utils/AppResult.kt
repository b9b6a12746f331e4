/*
 * Holds either a Success value or a Failure with an optional message.
 */
package com.eldabex.familyapp.utils

sealed interface AppResult<out T> {
    data class Success<T>(val value: T) : AppResult<T>
    data class Failure(val message: String? = null) : AppResult<Nothing>
}
