package com.eldabex.familyapp.ui.theme

import androidx.compose.ui.unit.dp

object AppIconSizes {
    val Small = 18.dp
    val Medium = 22.dp
    val Large = 28.dp
}
