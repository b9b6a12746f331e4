/*
 * Builds the app's Material 3 theme. One Cairo font family feeds every text style, and corner
 * radii from AppRadius are mapped onto the Material shape sizes. AppTheme passes both, plus a
 * light or dark color scheme, to MaterialTheme, which wraps the given content.
 */
package com.eldabex.familyapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.eldabex.familyapp.sharedUI.R

/**
 * Only one Font is registered, at Normal weight, so the Bold, SemiBold and Medium styles below all
 * resolve against this same variable font resource.
 */
private val Cairo: FontFamily =
    FontFamily(Font(R.font.cairo_variable, weight = FontWeight.Normal))

/**
 * Line heights sit 5 to 10 sp above font size; for example, bodyLarge sets 18 sp text on 28 sp
 * lines. Roles not set here, such as the display and title styles, keep the Typography defaults.
 */
val AmanakTypography: Typography = Typography(
    headlineLarge = TextStyle(
        fontFamily = Cairo,
        fontWeight = FontWeight.Bold,
        fontSize = 36.sp,
        lineHeight = 44.sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = Cairo,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
        lineHeight = 36.sp,
    ),
    headlineSmall = TextStyle(
        fontFamily = Cairo,
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        lineHeight = 30.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = Cairo,
        fontWeight = FontWeight.Normal,
        fontSize = 18.sp,
        lineHeight = 28.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = Cairo,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    ),
    bodySmall = TextStyle(
        fontFamily = Cairo,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = Cairo,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    labelMedium = TextStyle(
        fontFamily = Cairo,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    ),
    labelSmall = TextStyle(
        fontFamily = Cairo,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    ),
)

/**
 * extraSmall and small both use AppRadius.xs, so the five Material shape sizes map to only four
 * distinct radii.
 */
val AmanakShapes: Shapes = Shapes(
    extraSmall = RoundedCornerShape(AppRadius.xs),
    small = RoundedCornerShape(AppRadius.xs),
    medium = RoundedCornerShape(AppRadius.sm),
    large = RoundedCornerShape(AppRadius.md),
    extraLarge = RoundedCornerShape(AppRadius.lg),
)

/**
 * darkTheme defaults to the system setting; pass it explicitly to force one mode, for example in
 * previews.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Picks appDarkColorScheme when darkTheme is true and appLightColorScheme otherwise, while
    // shapes and typography stay the same in both modes.
    MaterialTheme(
        colorScheme = if (darkTheme) appDarkColorScheme else appLightColorScheme,
        shapes = AmanakShapes,
        typography = AmanakTypography,
        content = content,
    )
}
