/*
 * Draws a horizontally centered brand block in white: the logo mark above a bold title. The single
 * `compact` flag shrinks the gap between them, the logo size and the title style together. The
 * caller's description goes to AppLogoMark as the image's accessibility label.
 */
package com.eldabex.familyapp.ui.components.branding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.eldabex.familyapp.ui.theme.AppSpacing

@Composable
fun AmanakBrandHeader(
    logoDescription: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(if (compact) AppSpacing.xs else AppSpacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Compact gives 68 by 82 dp and full gives 92 by 112 dp. The logo scales to fit inside
        // these bounds.
        AppLogoMark(
            description = logoDescription,
            modifier = Modifier.size(width = if (compact) 68.dp else 92.dp, height = if (compact) 82.dp else 112.dp),
            tint = Color.White,
        )
        Text(
            text = "Amanak Way",
            modifier = Modifier.clearAndSetSemantics {
                // This replaces the Text's own semantics, so accessibility services read only this
                // fixed label.
                contentDescription = "Amanak Way"
            },
            color = Color.White,
            style = if (compact) {
                // Compact uses titleLarge; otherwise headlineMedium.
                MaterialTheme.typography.titleLarge
            } else {
                MaterialTheme.typography.headlineMedium
            },
            fontWeight = FontWeight.Bold,
        )
    }
}
