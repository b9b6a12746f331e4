/*
 * Chooses right-to-left layout for any language code starting with "ar", ignoring case, and
 * left-to-right otherwise.
 */
package com.eldabex.familyapp.ui.theme

import androidx.compose.ui.unit.LayoutDirection

fun appLayoutDirection(language: String): LayoutDirection =
    if (language.startsWith("ar", ignoreCase = true)) LayoutDirection.Rtl else LayoutDirection.Ltr
