package com.eldabex.familyapp.settings

/**
 * Process-wide build configuration initialized by the native host.
 * Once set, it cannot change to a different configuration for the lifetime of the process.
 */
object BuildConfiguration {
    private var value: AppConfiguration? = null

    val current: AppConfiguration
        get() = checkNotNull(value) {
            "Application environment was not initialized by the native host."
        }

    fun initialize(environmentName: String, apiBaseUrl: String, storageNamespace: String = environmentName) {
        val configuration = AppConfiguration(
            environment = AppEnvironment.fromWireName(environmentName),
            apiBaseUrl = apiBaseUrl.trimEnd(*charArrayOf()),
            storageNamespace = storageNamespace.trim().lowercase()
        )
        check(value == null || value == configuration) {
            "Application environment cannot change in a running process."
        }
        value = configuration
    }
}
