/*
 * Holds a chosen map point's latitude and longitude, with optional address text.
 */
package com.eldabex.familyapp

data class AndroidSelectedLocation(
    val latitude: Double,
    val longitude: Double,
    val addressText: String?,
)
