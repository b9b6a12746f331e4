package com.eldabex.familyapp.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Minimum touch dimensions.
 * Aim for ≥ 48dp hit areas on primary actions.
 */
object AppTouchTargets {
    /**
     * Floor for any tappable area; primary actions use comfortable.
     */
    val minimum: Dp = 44.dp
    val comfortable: Dp = 48.dp
}
