/*
 * Clears the busy flag after 16 seconds; cancelling the wait leaves it set.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun soundTestReset(soundTestBusy: MutableState<Boolean>) {
    delay(16_000)
    soundTestBusy.value = false
}
