/*
 * Wraps Material 3 buttons in one styled composable plus two full-width shortcuts. AppButton first
 * turns the size into a height and padding. It then builds a single row of content: a spinner or a
 * leading icon, followed by the label. Finally it hands that row to the Material button type
 * chosen by the variant. Loading always disables the button and swaps the label for loadingText.
 * AppPrimaryButton and AppSecondaryButton only fix the width and the variant before delegating to
 * AppButton.
 */
package com.eldabex.familyapp.ui.components.button

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.eldabex.familyapp.ui.theme.AppComponentSizes
import com.eldabex.familyapp.ui.theme.AppIconSizes
import com.eldabex.familyapp.ui.theme.AppRadius
import com.eldabex.familyapp.ui.theme.AppSpacing

/**
 * loadingText defaults to text, so a loading button keeps its normal label unless another one is
 * passed.
 */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: AppButtonVariant = AppButtonVariant.Primary,
    size: AppButtonSize = AppButtonSize.Medium,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    loadingText: String = text,
    leadingIcon: ImageVector? = null
) {
    // Icon-sized buttons share the small height and differ from Small only in their padding.
    val height = when (size) {
        AppButtonSize.Small, AppButtonSize.Icon -> AppComponentSizes.buttonSmall
        AppButtonSize.Medium -> AppComponentSizes.buttonMedium
        AppButtonSize.Large -> AppComponentSizes.buttonLarge
    }

    // Icon buttons are padded on all sides, the others only horizontally
    val contentPadding = when (size) {
        AppButtonSize.Small -> PaddingValues(horizontal = AppSpacing.md)
        AppButtonSize.Medium -> PaddingValues(horizontal = AppSpacing.lg)
        AppButtonSize.Large -> PaddingValues(horizontal = AppSpacing.xl)
        AppButtonSize.Icon -> PaddingValues(AppSpacing.sm)
    }

    // The corner radius is the same for every size and variant.
    val shape = RoundedCornerShape(AppRadius.md)
    // The height is chained after the caller's modifier, so the caller's width and other modifiers
    // stay in place.
    val buttonModifier = modifier.height(height)

    // This lambda is built once and passed to whichever of the five button types the variant
    // selects, so every variant shows the same content.
    val content: @Composable RowScope.() -> Unit = {
        Row(
            modifier = Modifier.semantics {
                // The accessibility description follows the loading state, so screen readers
                // announce loadingText while work is in progress.
                contentDescription = if (isLoading) loadingText else text
            },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)
        ) {
            // While loading, the spinner takes the icon's slot, so leadingIcon is hidden until
            // loading ends.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(AppIconSizes.medium),
                    color = when (variant) {
                        AppButtonVariant.Primary,
                        AppButtonVariant.Destructive -> MaterialTheme.colorScheme.onPrimary
                        else -> MaterialTheme.colorScheme.primary
                    },
                    strokeWidth = AppSpacing.xs / 2
                )
            } else if (leadingIcon != null) {
                Icon(
                    imageVector = leadingIcon,
                    contentDescription = null,
                    modifier = Modifier.size(AppIconSizes.medium)
                )
            }

            // A blank text drops the label entirely, even while loading. For example, text "" with
            // isLoading true shows only the spinner, whatever loadingText holds.
            if (text.isNotBlank()) {
                Text(text = if (isLoading) loadingText else text)
            }
        }
    }

    when (variant) {
        AppButtonVariant.Primary -> {
            Button(
                onClick = onClick,
                modifier = buttonModifier,
                enabled = enabled && !isLoading,
                contentPadding = contentPadding,
                shape = shape,
                content = content
            )
        }

        AppButtonVariant.Secondary -> {
            FilledTonalButton(
                onClick = onClick,
                modifier = buttonModifier,
                enabled = enabled && !isLoading,
                contentPadding = contentPadding,
                shape = shape,
                content = content
            )
        }

        AppButtonVariant.Outline -> {
            OutlinedButton(
                onClick = onClick,
                modifier = buttonModifier,
                enabled = enabled && !isLoading,
                contentPadding = contentPadding,
                shape = shape,
                content = content
            )
        }

        AppButtonVariant.Ghost -> {
            TextButton(
                onClick = onClick,
                modifier = buttonModifier,
                enabled = enabled && !isLoading,
                contentPadding = contentPadding,
                shape = shape,
                content = content
            )
        }

        AppButtonVariant.Destructive -> {
            // Uses the same Button as Primary, but with the theme's error and onError colors.
            Button(
                onClick = onClick,
                modifier = buttonModifier,
                enabled = enabled && !isLoading,
                contentPadding = contentPadding,
                shape = shape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError
                ),
                content = content
            )
        }
    }
}

/**
 * Always fills the width, uses the default Primary variant and Medium size, and makes the caller
 * supply the loading state and its text.
 */
@Composable
fun AppPrimaryButton(
    text: String,
    loadingText: String,
    isLoading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    AppButton(
        text = text,
        loadingText = loadingText,
        isLoading = isLoading,
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled
    )
}

/**
 * Fills the width with the Outline variant; it offers no loading or disabled state, so it is
 * always enabled.
 */
@Composable
fun AppSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    AppButton(
        text = text,
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        variant = AppButtonVariant.Outline
    )
}
