/*
 * Names the two build environments by the strings used to select them.
 */
package com.eldabex.familyapp.settings

enum class AppEnvironment(val wireName: String) {
    Staging("staging"),
    Production("production");

    companion object {
        /**
         * Input is trimmed and lowercased first, so " Production " maps to Production; any
         * unmatched value throws IllegalStateException.
         */
        fun fromWireName(value: String): AppEnvironment =
            entries.firstOrNull { it.wireName == value.trim().lowercase() }
                ?: error("Unknown application environment: $value")
    }
}
