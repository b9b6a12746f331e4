/*
 * Draws a phone-number field with a country selector inside it, made of a flag, a dial code and a
 * dropdown arrow. The caller owns both the number and the selected country. Edits are cut down to
 * digits before they reach onValueChange. Tapping the selector only calls onCountryClick, so the
 * country is picked somewhere else. The extension helpers build the selector's labels from a
 * CountryOption. The selector goes in the start slot for left-to-right layouts and the end slot
 * for right-to-left ones, so it always sits on the visual left.
 */
package com.eldabex.familyapp.ui.components.input

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.eldabex.familyapp.data.models.CountryOption
import com.eldabex.familyapp.ui.theme.AppRadius
import com.eldabex.familyapp.ui.theme.AppSpacing

/**
 * Supported countries for phone input.
 */
val supportedCountries = listOf(
    CountryOption("SY", "سوريا", "+963"),
    CountryOption("SA", "السعودية", "+966"),
    CountryOption("AE", "الإمارات العربية المتحدة", "+971"),
    CountryOption("KW", "الكويت", "+965"),
    CountryOption("QA", "قطر", "+974"),
    CountryOption("BH", "البحرين", "+973"),
    CountryOption("OM", "عُمان", "+968")
)

/**
 * The emoji is chosen by dial code, not by country code. Any code not listed, including null,
 * shows a globe.
 */
fun CountryOption.flag(): String =
    when (dialCode) {
        "+963" -> "🇸🇾"
        "+966" -> "🇸🇦"
        "+971" -> "🇦🇪"
        "+965" -> "🇰🇼"
        "+974" -> "🇶🇦"
        "+973" -> "🇧🇭"
        "+968" -> "🇴🇲"
        else -> "🌐"
    }

/**
 * Normalises the code for display: null or blank gives an empty string, "963" becomes "+963", and
 * " +966 " is trimmed to "+966".
 */
fun CountryOption.dialCodeText(): String = dialCode?.trim().orEmpty().let {
    when {
        it.isEmpty() -> ""
        it.startsWith("+") -> it
        else -> "+$it"
    }
}

/**
 * value holds only the local digits. The dial code is shown in the selector but never inserted
 * into value, so callers must combine the two themselves.
 */
@Composable
fun AppPhoneTextField(
    value: String,
    onValueChange: (String) -> Unit,
    country: CountryOption?,
    onCountryClick: () -> Unit,
    label: String,
    placeholder: String,
    error: String? = null,
    enabled: Boolean = true,
    onEditingFinished: () -> Unit = {},
) {
    // This is read before the LTR override below, so it reflects the surrounding screen and
    // decides which slot gets the selector.
    val layoutDirection = LocalLayoutDirection.current
    // A null country falls back to the first entry in supportedCountries, so the list must never
    // be empty or first() throws.
    val selectedOption = country ?: supportedCountries.first()
    // Computed once per composition and shared by both slot lambdas.
    val dialCodeText = selectedOption.dialCodeText()

    // The onValueChange wrapper keeps only digits, so pasting "+963 912-345" passes "963912345"
    // upward. Char.isDigit also accepts Arabic-Indic digits, which pass through without being
    // converted.
    AppTextField(
        value = value,
        onValueChange = { newValue -> onValueChange(newValue.filter { it.isDigit() }) },
        label = label,
        placeholder = placeholder,
        enabled = enabled,
        error = error,
        keyboardType = KeyboardType.Phone,
        singleLine = true,
        cornerRadius = AppRadius.lg,
        onEditingFinished = onEditingFinished,
        startIcon = if (layoutDirection == LayoutDirection.Ltr) {
            {
                // Forces left-to-right inside the selector so the flag, "+963" and the arrow keep
                // that order. Under an RTL parent the Row would otherwise reverse them.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // The selector is disabled together with the field, so the country can't
                    // change while input is locked.
                    TextButton(
                        onClick = onCountryClick,
                        enabled = enabled,
                        modifier = Modifier.padding(start = 2.dp),
                        contentPadding = PaddingValues(horizontal = 6.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(selectedOption.flag())
                            Text(
                                text = dialCodeText,
                                modifier = Modifier.padding(start = AppSpacing.xs),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.labelLarge,
                            )
                            // The country name serves as the accessibility label, so screen
                            // readers announce the country rather than an arrow.
                            Icon(
                                imageVector = Icons.Default.ArrowDropDown,
                                contentDescription = selectedOption.displayName,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        } else null,
        endIcon = if (layoutDirection == LayoutDirection.Rtl) {
            {
                // In right-to-left layouts the end slot is the visual left, matching where the
                // start slot places it in LTR. Only one of the two slots is ever non-null.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // This content duplicates the start-slot selector, so a change to one must be
                    // repeated in the other.
                    TextButton(
                        onClick = onCountryClick,
                        enabled = enabled,
                        modifier = Modifier.padding(start = 2.dp),
                        contentPadding = PaddingValues(horizontal = 6.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(selectedOption.flag())
                            Text(
                                text = dialCodeText,
                                modifier = Modifier.padding(start = AppSpacing.xs),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.labelLarge,
                            )
                            Icon(
                                imageVector = Icons.Default.ArrowDropDown,
                                contentDescription = selectedOption.displayName,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        } else null,
    )
}
