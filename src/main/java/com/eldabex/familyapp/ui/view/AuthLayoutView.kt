/*
 * Lays out an authentication screen as a brand-blue backdrop with a logo header pinned to the top
 * and a rounded sheet pinned to the bottom. The sheet holds a title, a subtitle and the caller's
 * content. The layout follows the soft keyboard: while the IME inset is nonzero, the logo shrinks,
 * the header gets less height and the sheet grows. A tap that reaches the backdrop clears focus
 * and hides the keyboard.
 */
package com.eldabex.familyapp.ui.view

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.eldabex.familyapp.ui.components.branding.AppLogoMark
import com.eldabex.familyapp.ui.theme.AppColorTokens
import com.eldabex.familyapp.ui.theme.AppSpacing

/**
 * The content lambda runs inside the sheet's scrollable Column, so ColumnScope modifiers such as
 * align apply to its children.
 */
@Composable
fun AuthLayoutView(
    logoDescription: String,
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Reads the bottom IME inset in pixels on each composition. Any positive value counts as
    // visible, so a keyboard that is still sliding in already switches to the compact layout.
    val isKeyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // The logo animates between 132dp and 72dp instead of jumping when the keyboard appears or
    // hides.
    val logoSize by animateDpAsState(
        targetValue = if (isKeyboardVisible) 72.dp else 132.dp,
        label = "auth-logo-size",
    )
    // Each pair of ratios sums to 1 (0.35 + 0.65, or 0.22 + 0.78 with the keyboard), so the header
    // and sheet meet without a gap or overlap. Because imePadding comes before them, both
    // fractions are of the height left above the keyboard.
    val topHeightRatio = if (isKeyboardVisible) 0.22f else 0.35f
    val bottomHeightRatio = if (isKeyboardVisible) 0.78f else 0.65f

    // The background is applied before imePadding, so the blue still fills the area behind the
    // keyboard while the children are measured in the padded space.
    Box(
        Modifier
            .fillMaxSize()
            .background(AppColorTokens.BrandBlue)
            .imePadding()
            .pointerInput(Unit) {
                // With force = true, focus is cleared even if the focused element would resist.
                // The keyboard controller can be null, and then only the focus is cleared.
                detectTapGestures(
                    onTap = {
                        focusManager.clearFocus(force = true)
                        keyboardController?.hide()
                    },
                )
            },
    ) {
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .fillMaxHeight(topHeightRatio)
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The weighted box takes whatever header height the status bar and wordmark leave. It
            // aligns the logo to its bottom, so a shrinking logo stays next to the text.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
                AppLogoMark(
                    description = logoDescription,
                    modifier = Modifier.size(logoSize),
                    tint = Color.White,
                )
            }
            Text(
                "Hearthlink",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = AppSpacing.sm, bottom = AppSpacing.xxl),
            )
        }

        Surface(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(bottomHeightRatio),
            shape = RoundedCornerShape(topStart = 48.dp, topEnd = 48.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // verticalScroll sits inside a sheet of fixed height, so a tall form scrolls once the
            // keyboard takes space. The navigation-bar and content padding come after it, so they
            // scroll along with the content.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(
                        horizontal = AppSpacing.xxl,
                        vertical = if (isKeyboardVisible) AppSpacing.lg else AppSpacing.xxxl,
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    title,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.sm),
                )
                Spacer(Modifier.height(30.dp))
                // The caller's content always follows the 30dp spacer below the subtitle.
                content()
            }
        }
    }
}
