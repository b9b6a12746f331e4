/*
 * Holds one push device registration: its id, the installation it belongs to, and whether it is
 * active.
 */
package com.eldabex.familyapp.data.models

data class PushDeviceRegistration(
    val id: String,
    val installationId: String,
    val isActive: Boolean
)
