/*
 * Shows one fixed drawable from the shared UI resources, scaled to fit its bounds, with an
 * optional single-color tint.
 */
package com.eldabex.familyapp.ui.components.branding

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.eldabex.familyapp.sharedUI.R

@Composable
fun AppLogoMark(
    description: String,
    modifier: Modifier = Modifier,
    tint: Color? = null,
) {
    // A null tint applies no filter, so the drawable keeps its own colors. Otherwise the tint
    // color replaces them. ContentScale.Fit keeps the aspect ratio inside the modifier's size.
    Image(
        painter = painterResource(R.drawable.parent_splash_mark),
        contentDescription = description,
        modifier = modifier,
        contentScale = ContentScale.Fit,
        colorFilter = tint?.let { ColorFilter.tint(it) },
    )
}
