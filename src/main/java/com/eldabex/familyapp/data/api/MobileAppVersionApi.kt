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
import kotlinx.serialization.json.JsonObject

class MobileAppVersionApi(
    private val client: HttpClient,
    private val baseUrl: String = BuildConfiguration.current.apiBaseUrl,
) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun check(
        platform: MobileAppPlatform,
        currentBuildNumber: Int,
    ): MobileAppVersionCheckResult {
        val endpoint = "${baseUrl.trimEnd('/')}/api/mobile-app-versions/check"
        val response: HttpResponse = client.post(endpoint) {
            contentType(ContentType.Application.Json)
            setBody(mobileAppVersionRequestJson(platform, currentBuildNumber).toString())
        }

        // An unreadable or non-JSON body is treated as absent.
        val root = runCatching {
            json.parseToJsonElement(response.bodyAsText())
        }.getOrNull()
        // The body is parsed before the status check so that a failed response can still supply a
        // "detail" or "message" text for the exception, falling back to a fixed text.
        if (!response.status.isSuccess()) {
            throw ApiException(
                message = root?.versionString("detail")
                    ?: root?.versionString("message")
                    ?: "تعذر فحص تحديث التطبيق",
                statusCode = response.status.value,
                errorCode = root?.problemCode(),
            )
        }

        // An empty or unparseable success body yields all defaults: isConfigured is false, so
        // updateKindFor returns null and no update is offered.
        val data = root?.versionData() ?: JsonObject(emptyMap())
        return parseMobileAppVersionResult(data, platform, currentBuildNumber)
    }
}
