package com.eldabex.familyapp.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Small and medium buttons reuse touch-target sizes so they never drop below the minimum tap area.
 */
object AppComponentSizes {
    val ButtonSmall = AppTouchTargets.Minimum
    val ButtonMedium = AppTouchTargets.Comfortable
    val ButtonLarge = 52.dp
}
