package com.eldabex.familyapp.utils

/**
 * Android implementation of the expect declaration for platform name.
 */
fun platformName(): String = "Android"
