package com.eldabex.familyapp.ui.theme

import androidx.compose.ui.unit.dp

object AppRadius {
    val Xs = 6.dp
    val Sm = 10.dp
    val Md = 14.dp
    val Lg = 20.dp
    /**
     * A radius this large clamps to a full pill or circle on any component size.
     */
    val Full = 999.dp
}
