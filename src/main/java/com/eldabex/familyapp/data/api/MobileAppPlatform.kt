/*
 * Maps each mobile platform to its wireValue string, identical to the constant name.
 */
package com.eldabex.familyapp.data.api

enum class MobileAppPlatform(val wireValue: String) {
    Android("Android"),
    Ios("Ios"),
}
