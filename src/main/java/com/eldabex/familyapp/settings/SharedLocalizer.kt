package com.eldabex.familyapp.settings

/** Looks up localized text by string key name; unknown keys yield an empty string. */
class SharedLocalizer(private val language: String = "") {
    fun text(key: String): String =
        AppStringKey.entries.firstOrNull { it.name.equals(key, ignoreCase = true) }
            ?.let { Localization.text(it, language) }
            .orEmpty()
}
