/*
 * Stores app version-check results and optional-update dismissals in a CacheContract, keyed by
 * platform and current build number. save wraps a result with the current instant and writes it as
 * JSON, and result decodes it back. dismissOptional records which latest build number was
 * dismissed, and isOptionalDismissed compares against that record.
 */
package com.eldabex.familyapp.data.cache

import com.eldabex.familyapp.data.api.MobileAppPlatform
import com.eldabex.familyapp.data.api.MobileAppVersionCheckResult
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

class MobileAppVersionCache(
    private val storage: CacheContract = platformGuardianCache(),
) {
    /**
     * Unknown fields are ignored, so stored JSON with extra keys still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun save(
        platform: MobileAppPlatform,
        currentBuildNumber: Int,
        value: MobileAppVersionCheckResult,
    ) {
        storage.write(
            key = resultKey(platform, currentBuildNumber),
            value = json.encodeToString(
                CachedValue.serializer(MobileAppVersionCheckResult.serializer()),
                CachedValue(value = value, savedAtUtc = Clock.System.now().toString()),
            ),
        )
    }

    suspend fun result(
        platform: MobileAppPlatform,
        currentBuildNumber: Int,
    ): CachedValue<MobileAppVersionCheckResult>? {
        val encoded = storage.read(resultKey(platform, currentBuildNumber)) ?: return null

        // A missing key and an entry that fails to decode both give null.
        return runCatching {
            json.decodeFromString(CachedValue.serializer(MobileAppVersionCheckResult.serializer()), encoded)
        }.getOrNull()
    }

    suspend fun dismissOptional(
        platform: MobileAppPlatform,
        currentBuildNumber: Int,
        latestBuildNumber: Int,
    ) {
        storage.write(dismissedKey(platform, currentBuildNumber), latestBuildNumber.toString())
    }

    /**
     * True only on an exact text match: a stored "42" matches latestBuildNumber 42 but returns
     * false for 43.
     */
    suspend fun isOptionalDismissed(
        platform: MobileAppPlatform,
        currentBuildNumber: Int,
        latestBuildNumber: Int,
    ): Boolean = storage.read(dismissedKey(platform, currentBuildNumber)) == latestBuildNumber.toString()

    /**
     * Both keys include the current build number, so after the build number changes, earlier
     * results and dismissals are no longer read.
     */
    private fun resultKey(platform: MobileAppPlatform, currentBuildNumber: Int): String =
        "mobile-app-version/Guardian/${platform.wireValue}/$currentBuildNumber/result"

    private fun dismissedKey(platform: MobileAppPlatform, currentBuildNumber: Int): String =
        "mobile-app-version/Guardian/${platform.wireValue}/$currentBuildNumber/dismissed-optional"
}
