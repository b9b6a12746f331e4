/*
 * Asks the backend whether a newer build of the app exists for a platform, and turns the answer
 * into a MobileAppVersionCheckResult. check posts the JSON from mobileAppVersionRequestJson and
 * parses the reply leniently. A non-success status raises ApiException; otherwise the unwrapped
 * payload goes to parseMobileAppVersionResult, where missing fields fall back to the request
 * values or false. updateKindFor reduces a result to required, optional or no update.
 */
package com.eldabex.familyapp.data.api

import com.eldabex.familyapp.settings.BuildConfiguration
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class MobileAppVersionApi(
    private val client: HttpClient,
    private val baseUrl: String = BuildConfiguration.current.apiBaseUrl,
) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun check(
        platform: MobileAppPlatform,
        currentBuildNumber: Int,
    ): MobileAppVersionCheckResult {
        // Trailing slashes are trimmed so a base URL ending in one or more slashes doesn't produce
        // a double slash before /api.
        val endpoint = "${baseUrl.trimEnd('/')}/api/mobile-app-versions/check"
        val response: HttpResponse = client.post(endpoint) {
            contentType(ContentType.Application.Json)
            setBody(mobileAppVersionRequestJson(platform, currentBuildNumber).toString())
        }

        // An unreadable or non-JSON body is treated as absent.
        val root = runCatching {
            json.parseToJsonElement(response.bodyAsText())
        }.getOrNull()
        // The body is parsed before the status check so an error reply can supply its text, trying
        // detail first and then message, with the fixed text as the last fallback.
        if (!response.status.isSuccess()) {
            throw ApiException(
                message = root?.versionString("detail")
                    ?: root?.versionString("message")
                    ?: "تعذر فحص تحديث التطبيق",
                statusCode = response.status.value,
                errorCode = root?.problemCode(),
            )
        }

        // With no parsable body the payload is an empty object, so platform and build come from
        // the request, the flags are false and the rest null.
        val data = root?.versionData() ?: JsonObject(emptyMap())
        return parseMobileAppVersionResult(data, platform, currentBuildNumber)
    }
}

fun MobileAppVersionCheckResult.updateKindFor(currentBuildNumber: Int): MobileAppUpdateKind? {
    // A missing latestBuildNumber counts as Int.MIN_VALUE, so it never exceeds the current build.
    // For example, configured and available with latest 42 and current 40 gives Optional, or
    // Required when updateRequired is set, while latest 40 gives null.
    if (!isConfigured || !updateAvailable || (latestBuildNumber ?: Int.MIN_VALUE) <= currentBuildNumber) {
        return null
    }
    return if (updateRequired) MobileAppUpdateKind.Required else MobileAppUpdateKind.Optional
}

internal fun mobileAppVersionRequestJson(
    platform: MobileAppPlatform,
    currentBuildNumber: Int,
): JsonObject = JsonObject(
    buildMap {
        // The parser falls back to this same name when the response omits it.
        put("application", JsonPrimitive("Guardian"))
        put("platform", JsonPrimitive(platform.wireValue))
        put("currentBuildNumber", JsonPrimitive(currentBuildNumber))
    },
)

internal fun parseMobileAppVersionResult(
    element: JsonElement,
    requestedPlatform: MobileAppPlatform,
    requestedBuildNumber: Int,
): MobileAppVersionCheckResult = MobileAppVersionCheckResult(
    application = element.versionString("application") ?: "Guardian",
    platform = element.versionString("platform") ?: requestedPlatform.wireValue,
    currentBuildNumber = element.versionInt("currentBuildNumber") ?: requestedBuildNumber,
    isConfigured = element.versionBoolean("isConfigured") ?: false,
    updateAvailable = element.versionBoolean("updateAvailable") ?: false,
    updateRequired = element.versionBoolean("updateRequired") ?: false,
    latestVersion = element.versionString("latestVersion"),
    latestBuildNumber = element.versionInt("latestBuildNumber"),
    minimumSupportedBuildNumber = element.versionInt("minimumSupportedBuildNumber"),
    message = element.versionString("message"),
    storeUrl = element.versionString("storeUrl"),
)

// Unwraps an optional "data" envelope.
internal fun JsonElement.versionData(): JsonElement = (this as? JsonObject)?.get("data") ?: this

/**
 * Null for a missing key or a JSON null; a number or boolean comes back as its text.
 */
internal fun JsonElement.versionString(key: String): String? =
    (this as? JsonObject)?.get(key)?.jsonPrimitive?.contentOrNull

/**
 * Null when the value isn't a whole number that fits in an Int.
 */
private fun JsonElement.versionInt(key: String): Int? =
    (this as? JsonObject)?.get(key)?.jsonPrimitive?.intOrNull

private fun JsonElement.versionBoolean(key: String): Boolean? =
    (this as? JsonObject)?.get(key)?.jsonPrimitive?.booleanOrNull
