package com.eldabex.familyapp.notifications

internal fun pushRetryDelayMillis(attempt: Int): Long =
    when (attempt.coerceAtLeast(0)) {
        0 -> 2_000L
        1 -> 5_000L
        2 -> 15_000L
        3 -> 30_000L
        4 -> 60_000L
        else -> 300_000L
    }
