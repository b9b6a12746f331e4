package com.eldabex.familyapp.utils

/**
 * Name of the platform the app runs on.
 */
fun platformName(): String = "Android"
