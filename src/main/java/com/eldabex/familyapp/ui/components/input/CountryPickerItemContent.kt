/*
 * Returns an item-content lambda for a lazy list. The list calls it with a row index, and it
 * renders the country at that position in items as one tappable row. The index must lie in 0 until
 * items.size, or the lookup throws. A row counts as selected when its dial code equals the
 * selected country's dial code. Tapping a row only reports the country through onCountrySelected,
 * so the caller must pass the new selection back in for the highlight to move.
 */
package com.eldabex.familyapp.ui.components.input

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.eldabex.familyapp.data.models.CountryOption
import com.eldabex.familyapp.ui.theme.AppRadius
import com.eldabex.familyapp.ui.theme.AppSpacing

/**
 * One row of the country list: flag, localized name and dial code, highlighted
 * with a check mark when it matches the selected country. Tapping selects it.
 */
fun CountryPickerItemContent(
    items: List<CountryOption>,
    selectedCountry: CountryOption?,
    onCountrySelected: (CountryOption) -> Unit,
    language: String,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val country = items[index]
    val isSelected = country.dialCode == selectedCountry?.dialCode
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(
                    if (isSelected) {
                        // Selected rows get the primaryContainer fill. Because matching compares
                        // only dial codes, any two entries that share a code are highlighted
                        // together.
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        // Unselected rows use the plain surface colour, which the onSurface name
                        // text below is drawn against.
                        MaterialTheme.colorScheme.surface
                    },
                    RoundedCornerShape(AppRadius.md),
                ).clickable { onCountrySelected(country) }
                .padding(horizontal = 10.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(country.flag(), style = MaterialTheme.typography.titleLarge)
        // weight(1f) gives the name all the leftover width, which pushes the dial code and the
        // check mark to the row's end edge.
        Text(
            text = localizedName(country, language),
            modifier =
                Modifier
                    .weight(1f)
                    .padding(horizontal = AppSpacing.md),
            color = MaterialTheme.colorScheme.onSurface,
        )
        // Dial codes always read left-to-right, even in RTL layouts.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            CountryDialCodeContent(country)
        }
        // The check mark has a null contentDescription, so screen readers skip it, and selection
        // is shown only by colour and the icon.
        if (isSelected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.padding(start = AppSpacing.sm),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
