/*
 * Three absence validation failures; unlike the other absence enums here, not marked serializable.
 */
package com.eldabex.familyapp.data.models

enum class TransportAbsenceValidationError {
    PastDate,
    DateTooFar,
    ReasonTooLong
}
