/*
 * Summary of a push device registration with the same three fields, names and types as
 * PushDeviceRegistration.
 */
package com.eldabex.familyapp.data.models

data class PushDeviceRegistrationSummary(
    val id: String,
    val installationId: String,
    val isActive: Boolean
)
