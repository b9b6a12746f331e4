/*
 * Request to register a push token for one installation; application defaults to "Guardian" unless
 * the caller passes another value.
 */
package com.eldabex.familyapp.data.models

data class PushDeviceRegistrationRequest(
    val installationId: String,
    val registrationToken: String,
    val platform: String,
    val application: String = "Guardian"
)
