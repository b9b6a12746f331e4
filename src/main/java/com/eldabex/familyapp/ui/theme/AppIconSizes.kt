/*
 * Three fixed icon sizes in dp, from 18 up to 28.
 */
package com.eldabex.familyapp.ui.theme

import androidx.compose.ui.unit.dp

object AppIconSizes {
    val small = 18.dp
    val medium = 22.dp
    val large = 28.dp
}
