/*
 * Serializable absence status with two values, encoded by kotlinx under each constant's name.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class TransportAbsenceStatus {
    Active,
    Cancelled
}
