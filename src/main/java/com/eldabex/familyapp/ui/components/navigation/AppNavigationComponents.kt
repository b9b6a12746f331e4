/*
 * Shared navigation pieces: a back header that shows a back arrow and a title inside one tappable
 * button, and a standalone forward arrow icon. Both use auto-mirrored icons, so the arrows flip in
 * right-to-left layouts. The two previews render the header under a forced left-to-right and a
 * forced right-to-left direction so the mirroring can be checked.
 */
package com.eldabex.familyapp.ui.components.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection

import com.eldabex.familyapp.ui.theme.AppTouchTargets

@Composable
fun AppBackHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The whole button, icon and title together, calls onBack. Its height comes from
        // AppTouchTargets.comfortable so the tap area stays large.
        TextButton(
            onClick = onBack,
            modifier = Modifier
                .height(AppTouchTargets.comfortable)
                .semantics { role = Role.Button }
        ) {
            // The description is null because the title text beside it already labels the button
            // for screen readers.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null
            )
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

/**
 * The caller must give a description because this icon has no text beside it. The tint defaults to
 * the theme's onSurfaceVariant.
 */
@Composable
fun AppDisclosureIcon(
    contentDescription: String,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant
) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint
    )
}

@Preview
@Composable
private fun BackHeaderLtrPreview() {
    MaterialTheme {
        // This forces left-to-right whatever the device setting, so the arrow points left.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            AppBackHeader(title = "Back", onBack = {})
        }
    }
}

@Preview
@Composable
private fun BackHeaderRtlPreview() {
    MaterialTheme {
        // Forcing right-to-left flips the arrow and puts the row's start on the right.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AppBackHeader(title = "رجوع", onBack = {})
        }
    }
}
