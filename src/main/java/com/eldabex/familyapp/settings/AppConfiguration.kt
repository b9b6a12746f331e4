/*
 * Holds the app's runtime settings and rejects inconsistent ones when constructed. The init block
 * runs the base-URL check and then requires the storage namespace to equal the environment's wire
 * name, so any instance that exists has passed both. The URL rule depends on the environment:
 * staging must match one fixed address, and production must equal the BuildConfig BASE_HOST
 * constant. A failed check throws IllegalArgumentException.
 */
package com.eldabex.familyapp.settings

import com.eldabex.familyapp.BuildConfig
import com.eldabex.familyapp.data.models.CountryOption

data class AppConfiguration(
    val environment: AppEnvironment,
    val apiBaseUrl: String,
    val storageNamespace: String = environment.wireName,
    val supportedLanguages: List<String> = listOf("", ""),
    val countries: List<CountryOption> = emptyList(),
    val defaultCountry: CountryOption? = null
) {
    init {
        validateApiBaseUrl(environment, apiBaseUrl)
        require(storageNamespace == environment.wireName) { "Storage namespace must match the build environment." }
    }
}

private fun validateApiBaseUrl(environment: AppEnvironment, url: String) {
    require(url.isNotBlank()) { "API base URL is required for ${environment.wireName}." }
    val normalizedBaseUrl = url.trimEnd(*charArrayOf())
    // This when covers both enum entries with no else, so adding an environment will not compile
    // until it gets a URL rule here.
    when (environment) {
        AppEnvironment.Staging -> require(normalizedBaseUrl == "https://api-staging.amanakway.com") {
            "Staging must use https://api-staging.amanakway.com."
        }
        AppEnvironment.Production -> require(normalizedBaseUrl == BuildConfig.BASE_HOST) {
            "Production must use the HTTPS production API only."
        }
    }
}
