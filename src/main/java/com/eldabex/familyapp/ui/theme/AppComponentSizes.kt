/*
 * Button sizes: small and medium reuse the AppTouchTargets values, and large is 52dp.
 */
package com.eldabex.familyapp.ui.theme

import androidx.compose.ui.unit.dp

object AppComponentSizes {
    val buttonSmall = AppTouchTargets.minimum
    val buttonMedium = AppTouchTargets.comfortable
    val buttonLarge = 52.dp
}
