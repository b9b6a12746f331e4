package com.eldabex.familyapp.utils

/** Cross-platform UI constants. */
object UiConstants
