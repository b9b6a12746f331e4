/*
 * Defines the app's fixed ARGB palette as Compose colors: brand blues, a neutral gray scale,
 * paired strong and soft status colors, and dark-mode surfaces, text, borders and primary states.
 * The light and dark Material color schemes in AppColors draw their roles from these tokens, so
 * changing a value here recolors every scheme role mapped to it.
 */
package com.eldabex.familyapp.ui.theme

import androidx.compose.ui.graphics.Color

object AppColorTokens {
    val BrandBlue = Color(0xFF3661E3)
    val Navy = Color(0xFF0C111E)
    val SoftBlue = Color(0xFFF4F7FF)

    /**
     * Higher numbers are darker.
     */
    val Neutral50 = Color(0xFFF8FAFC)
    val Neutral100 = Color(0xFFF1F5F9)
    val Neutral200 = Color(0xFFE2E8F0)
    val Neutral300 = Color(0xFFCBD5E1)
    val Neutral500 = Color(0xFF64748B)
    val Neutral600 = Color(0xFF475569)
    val Neutral700 = Color(0xFF334155)

    val Success = Color(0xFF16835B)
    val SuccessSoft = Color(0xFFEAF8F2)
    val Warning = Color(0xFFB76A00)
    val WarningSoft = Color(0xFFFFF6E5)
    val Error = Color(0xFFC63A3A)
    val ErrorSoft = Color(0xFFFFF0F0)
    val Info = Color(0xFF2563EB)
    val InfoSoft = Color(0xFFEFF6FF)

    /**
     * Backgrounds get lighter from DarkBackground through DarkElevated.
     */
    val DarkBackground = Color(0xFF090E19)
    val DarkSubtle = Color(0xFF0E1628)
    val DarkSurface = Color(0xFF111827)
    val DarkElevated = Color(0xFF172033)
    val DarkTextPrimary = Color(0xFFF8FAFC)
    val DarkTextSecondary = Color(0xFFCBD5E1)
    val DarkTextTertiary = Color(0xFF94A3B8)
    val DarkBorder = Color(0xFF263247)
    val DarkBorderStrong = Color(0xFF3B4B64)
    val DarkPrimary = Color(0xFF7191F7)
    val DarkPrimaryHover = Color(0xFF9DB3FF)
    val DarkPrimaryPressed = Color(0xFF4E73EC)
    val DarkPrimarySubtle = Color(0xFF151F47)
}
