/*
 * Corner radii in dp, where full uses 999dp so corners clamp into a round pill.
 */
package com.eldabex.familyapp.ui.theme

import androidx.compose.ui.unit.dp

object AppRadius {
    val xs = 6.dp
    val sm = 10.dp
    val md = 14.dp
    val lg = 20.dp
    val full = 999.dp
}
