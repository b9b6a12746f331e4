/*
 * Shows countries in a modal bottom sheet, with a search field above a lazy list, and filters the
 * given list by the current query on every recomposition. The query survives configuration changes
 * through rememberSaveable. The chosen country and dismissal go back to the caller through
 * onCountrySelected and onDismiss. localizedName gives English names for a fixed set of country
 * ids and otherwise falls back to displayName. The same language value drives the filter and is
 * passed on to the row content.
 */
package com.eldabex.familyapp.ui.components.input

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import com.eldabex.familyapp.data.models.CountryOption
import com.eldabex.familyapp.ui.theme.AppSpacing

/**
 * The country list in a bottom sheet, narrowed by a search on the shown name, the Arabic name or
 * the dial code.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CountryPickerSheet(
    countries: List<CountryOption>,
    selectedCountry: CountryOption?,
    title: String,
    searchPlaceholder: String,
    language: String,
    onCountrySelected: (CountryOption) -> Unit,
    onDismiss: () -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    // Trimming stops stray spaces from hiding matches. An empty search matches every country,
    // since any string contains the empty string.
    val search = query.trim()
    val items = countries.filter {
        // Only the localized name is matched ignoring case; displayName and the dial code text
        // must match case exactly. With language "en" and id "SY", typing "syr" matches through
        // "Syria". displayName is still searched, so a query in that name matches too.
        localizedName(it, language).contains(search, ignoreCase = true) || it.displayName.orEmpty().contains(search) || it.dialCodeText().contains(search)
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = AppSpacing.lg), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            AppTextField(
                value = query,
                onValueChange = { query = it },
                label = searchPlaceholder,
                placeholder = searchPlaceholder,
                startIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                imeAction = ImeAction.Search,
            )
            LazyColumn {
                // Rows are keyed by country id, or by row index when the id is null. This lets
                // list state follow a country when filtering shifts positions.
                items(items.size, key = { items[it].id ?: it }, itemContent = CountryPickerItemContent(items, selectedCountry, onCountrySelected, language))
            }
        }
    }
}

/**
 * The Arabic name for Arabic, otherwise the English name of the country's id.
 */
fun localizedName(country: CountryOption, language: String): String =
    if (language.startsWith("ar", ignoreCase = true)) country.displayName.orEmpty() else when (country.id) {
        "SY" -> "Syria"
        "SA" -> "Saudi Arabia"
        "AE" -> "United Arab Emirates"
        "KW" -> "Kuwait"
        "QA" -> "Qatar"
        "BH" -> "Bahrain"
        "OM" -> "Oman"
        else -> country.displayName.orEmpty()
    }

/**
 * Shows the dial code in the muted onSurfaceVariant colour at labelLarge size.
 */
@Composable
fun CountryDialCodeContent(country: CountryOption) {
    Text(
        text = country.dialCodeText(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}
