/*
 * Picks a Compose text direction from a language code, and wraps strings in Unicode left-to-right
 * isolate marks (U+2066 … U+2069) so Latin or numeric runs keep their order inside right-to-left
 * text.
 */
package com.eldabex.familyapp.ui.text

import androidx.compose.ui.text.style.TextDirection

private const val LTR_ISOLATE = '\u2066'
private const val POP_DIRECTIONAL_ISOLATE = '\u2069'

fun contentTextDirection(language: String?, forceLeftToRight: Boolean = false): TextDirection = when {
    forceLeftToRight -> TextDirection.Ltr
    // Content decides the direction; text with no strong characters, like "123", falls back to
    // right-to-left.
    language?.startsWith("ar", ignoreCase = true) == true -> TextDirection.ContentOrRtl
    language != null -> TextDirection.ContentOrLtr
    else -> TextDirection.Content
}

fun isolateLeftToRight(value: String): String =
    "$LTR_ISOLATE$value$POP_DIRECTIONAL_ISOLATE"

// Wraps text in a left-to-right isolate only when it has Latin letters or digits and no Arabic characters.
fun isolateLeftToRightWhenNeeded(value: String): String {
    // Only the U+0600..U+06FF block counts, so "Room 12" is isolated while mixed Arabic-and-digit
    // text stays unchanged.
    val hasArabic = value.any { it.code in 0x0600..0x06FF }
    val hasLeftToRightToken = value.any { token ->
        token in '0'..'9' || token in 'A'..'Z' || token in 'a'..'z'
    }
    return if (!hasArabic && hasLeftToRightToken) isolateLeftToRight(value) else value
}
