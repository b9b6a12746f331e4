/*
 * Error carrying an optional HTTP status and server error code, and flagging revision conflicts.
 */
package com.eldabex.familyapp.data.api

class ApiException(
    message: String,
    val statusCode: Int? = null,
    val errorCode: String? = null
) : Exception(message) {
    val isRevisionConflict: Boolean
        get() = statusCode == 409 && errorCode == "StudentServicePoint.RevisionConflict"
}
