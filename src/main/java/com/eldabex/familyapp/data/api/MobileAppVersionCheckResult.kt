/*
 * Carries a mobile app version check's outcome: update flags, latest and minimum build details, a
 * message and a store link.
 */
package com.eldabex.familyapp.data.api

import kotlinx.serialization.Serializable

/**
 * When decoding, only platform and currentBuildNumber must be present; missing flags become false
 * and missing details become null.
 */
@Serializable
data class MobileAppVersionCheckResult(
    val application: String = "Guardian",
    val platform: String,
    val currentBuildNumber: Int,
    val isConfigured: Boolean = false,
    val updateAvailable: Boolean = false,
    val updateRequired: Boolean = false,
    val latestVersion: String? = null,
    val latestBuildNumber: Int? = null,
    val minimumSupportedBuildNumber: Int? = null,
    val message: String? = null,
    val storeUrl: String? = null,
)
