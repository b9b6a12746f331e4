/*
 * Bundles student transport absence notices with flags telling whether they came from cache, when
 * saved, and any sync error code.
 */
package com.eldabex.familyapp.data.models

/**
 * Every field has a default, so a no-argument instance means no notices, not cached, no timestamp
 * and no error.
 */
data class TransportAbsenceListResult(
    val notices: List<StudentTransportAbsenceNotice> = emptyList(),
    val fromCache: Boolean = false,
    val savedAtUtc: String? = null,
    val syncErrorCode: String? = null,
)
