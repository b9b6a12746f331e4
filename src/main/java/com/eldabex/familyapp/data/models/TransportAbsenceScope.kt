/*
 * Serializable choice among three absence scopes: to school, from school, or the whole day.
 */
package com.eldabex.familyapp.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class TransportAbsenceScope {
    ToSchool,
    FromSchool,
    WholeDay
}
