package com.eldabex.familyapp.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Steps follow a four-dp grid from four to forty-eight.
 */
object AppSpacing {
    val Xs = 4.dp
    val Sm = 8.dp
    val Md = 12.dp
    val Lg = 16.dp
    val Xl = 20.dp
    val Xxl = 24.dp
    val Xxxl = 32.dp
    val Huge = 48.dp
}
