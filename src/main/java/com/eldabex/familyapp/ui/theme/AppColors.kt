/*
 * Builds the Material 3 light and dark color schemes by mapping roles to AppColorTokens, and roles
 * not passed keep Material's defaults. Each on-color is the content color drawn over its matching
 * role, for example Navy text on a white surface in light mode.
 */
package com.eldabex.familyapp.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Surfaces are white over the slightly gray Neutral50 background.
 */
val appLightColorScheme = lightColorScheme(
    primary = AppColorTokens.BrandBlue,
    onPrimary = Color.White,
    primaryContainer = AppColorTokens.SoftBlue,
    onPrimaryContainer = AppColorTokens.Navy,
    background = AppColorTokens.Neutral50,
    onBackground = AppColorTokens.Navy,
    surface = Color.White,
    onSurface = AppColorTokens.Navy,
    surfaceVariant = AppColorTokens.Neutral100,
    onSurfaceVariant = AppColorTokens.Neutral600,
    error = AppColorTokens.Error,
    onError = Color.White,
    errorContainer = AppColorTokens.ErrorSoft,
    onErrorContainer = AppColorTokens.Error,
    outline = AppColorTokens.Neutral300,
    outlineVariant = AppColorTokens.Neutral200,
)

/**
 * Dark mode keeps the light error, onError and error-container tokens, while primary switches to
 * the lighter DarkPrimary with Navy on it.
 */
val appDarkColorScheme = darkColorScheme(
    primary = AppColorTokens.DarkPrimary,
    onPrimary = AppColorTokens.Navy,
    primaryContainer = AppColorTokens.DarkPrimarySubtle,
    onPrimaryContainer = AppColorTokens.DarkTextPrimary,
    background = AppColorTokens.DarkBackground,
    onBackground = AppColorTokens.DarkTextPrimary,
    surface = AppColorTokens.DarkSurface,
    onSurface = AppColorTokens.DarkTextPrimary,
    surfaceVariant = AppColorTokens.DarkElevated,
    onSurfaceVariant = AppColorTokens.DarkTextSecondary,
    error = AppColorTokens.Error,
    onError = Color.White,
    errorContainer = AppColorTokens.ErrorSoft,
    onErrorContainer = AppColorTokens.Error,
    outline = AppColorTokens.DarkBorderStrong,
    outlineVariant = AppColorTokens.DarkBorder,
)
