/*
 * Builds the guardian API's request paths and JSON bodies and turns its responses into models. All
 * encoding and decoding goes through apiJson. Response code first unwraps an optional data
 * envelope with data, then reads it either through the small accessors, which give null for a
 * missing key or a value of another JSON kind, or through decode and decodeOrNull. decode throws
 * on a mismatch, while decodeOrNull gives null so that list parsers can skip bad items. The paged
 * parsers put the requested page number and size under the server's object, so values the server
 * sends win. Run details are assembled field by field and then checked against the requested
 * student and run ids.
 */
package com.eldabex.familyapp.data.api

import com.eldabex.familyapp.data.models.AccountDeletionResult
import com.eldabex.familyapp.data.models.ExitLocationAssessment
import com.eldabex.familyapp.data.models.GuardianAccountSession
import com.eldabex.familyapp.data.models.GuardianNotificationPage
import com.eldabex.familyapp.data.models.GuardianNotificationPreferences
import com.eldabex.familyapp.data.models.GuardianSchoolContext
import com.eldabex.familyapp.data.models.GuardianServicePointMutationResult
import com.eldabex.familyapp.data.models.GuardianServicePointProfile
import com.eldabex.familyapp.data.models.GuardianServicePointUpdateRequest
import com.eldabex.familyapp.data.models.GuardianSession
import com.eldabex.familyapp.data.models.GuardianSharedTransportStop
import com.eldabex.familyapp.data.models.HistoricalTransportLocation
import com.eldabex.familyapp.data.models.SchoolTransportLocation
import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.models.StudentNotificationPreferences
import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.data.models.StudentTransportAbsenceNotice
import com.eldabex.familyapp.data.models.StudentTransportRunHistoryPage
import com.eldabex.familyapp.data.models.TenantOption
import com.eldabex.familyapp.data.models.TransportAbsence
import com.eldabex.familyapp.data.models.TransportAbsenceOfflineEvent
import com.eldabex.familyapp.data.models.TransportAbsenceScope
import com.eldabex.familyapp.data.models.TransportRunDetails
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Decodes the models; defaults are encoded too, so bodies carry every model field.
 */
internal val apiJson = Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true }

/**
 * Throws when the element does not fit T. coerceInputValues turns a JSON null on a non-null field
 * with a default into that default.
 */
private inline fun <reified T> decode(element: JsonElement): T = apiJson.decodeFromJsonElement(element)
/**
 * runCatching swallows every failure, including a missing required field, so the caller gets null
 * and can drop the item instead of failing the whole list.
 */
private inline fun <reified T> decodeOrNull(element: JsonElement): T? = runCatching { decode<T>(element) }.getOrNull()

// ── JSON access ──────────────────────────────────────────────────────────────

/** Unwraps an optional {"data": …} envelope; a bare payload is returned as it is. */
internal fun data(element: JsonElement): JsonElement = (element as? JsonObject)?.get("data") ?: element
/**
 * These accessors give null when the element is not an object or the key is missing. They also
 * give null when the value has another JSON kind, so a JSON null under the key never becomes a
 * JsonObject or a JsonArray.
 */
internal fun objectValue(element: JsonElement, key: String): JsonObject? = (element as? JsonObject)?.get(key) as? JsonObject
internal fun array(element: JsonElement, key: String): JsonArray? = (element as? JsonObject)?.get(key) as? JsonArray
private fun primitive(element: JsonElement, key: String): JsonPrimitive? = (element as? JsonObject)?.get(key) as? JsonPrimitive
/**
 * contentOrNull gives the text of a string or a number, so {"id": 5} reads as "5". A JSON null
 * reads as null.
 */
internal fun string(element: JsonElement, key: String): String? = primitive(element, key)?.contentOrNull
/**
 * Items that are nested arrays, objects or JSON null are dropped, so ["a", null, 3] gives ["a",
 * "3"].
 */
internal fun strings(element: JsonElement, key: String): List<String> =
    array(element, key)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
internal fun bool(element: JsonElement, key: String): Boolean? = primitive(element, key)?.booleanOrNull
/**
 * A fraction such as 2.5, or a number outside the Int range, gives null rather than a rounded or
 * clipped value.
 */
internal fun int(element: JsonElement, key: String): Int? = primitive(element, key)?.intOrNull
private fun double(element: JsonElement, key: String): Double? = primitive(element, key)?.doubleOrNull
/**
 * Built with mapOf, so if a key is repeated, the last pair wins.
 */
internal fun jsonObject(vararg pairs: Pair<String, JsonElement>): JsonObject = JsonObject(mapOf(*pairs))
/**
 * Accepts a bare array or an object with an "items" array. Anything else becomes an empty array,
 * so a list parser decodes an empty list instead of failing.
 */
private fun items(element: JsonElement): JsonArray = element as? JsonArray ?: array(element, "items") ?: JsonArray(emptyList())

/** The problem code of an error body: "code", then "errorCode". */
internal fun JsonElement.problemCode(): String? = string(this, "code") ?: string(this, "errorCode")

/** Percent-encodes a path or query value (a space becomes %20). */
internal fun String.urlValue(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

// ── Paths ────────────────────────────────────────────────────────────────────

internal fun String.guardianTransportRunsPath(): String = "/api/guardian/students/${urlValue()}/transport/runs"
/**
 * The student id is percent-encoded, so a "/" inside it becomes %2F and stays within one path
 * segment.
 */
internal fun String.guardianTransportAbsencePath(): String = "/api/guardian/students/${urlValue()}/transport/absence-notices"
internal fun String.guardianSharedStopsPath(): String = "/api/guardian/students/${urlValue()}/transport/shared-stops"

/** Normalises the shared-stop usage to Pickup or DropOff; anything else fails before a request. */
internal fun guardianSharedStopsUsage(usage: String): String =
    listOf("Pickup", "DropOff").firstOrNull { it.equals(usage.trim(), ignoreCase = true) }
        ?: throw IllegalArgumentException("Unsupported shared-stop usage: $usage")

// ── Bodies ───────────────────────────────────────────────────────────────────

internal fun guardianAccountDeletionJson(currentPassword: String) = jsonObject("currentPassword" to JsonPrimitive(currentPassword))
/**
 * Each of these bodies is a single-key object built directly, not through a model serializer.
 */
internal fun guardianNotificationPreferencesJson(receivesTransportNotifications: Boolean) =
    jsonObject("receivesTransportNotifications" to JsonPrimitive(receivesTransportNotifications))
internal fun studentNotificationPreferencesJson(busApproachNotificationEnabled: Boolean) =
    jsonObject("busApproachNotificationEnabled" to JsonPrimitive(busApproachNotificationEnabled))
/**
 * A null reason or expectedVersion becomes JSON null, so all four keys are always present. scope
 * is sent by its enum constant name, and the body has no service date.
 */
internal fun transportAbsenceUpsertJson(clientOperationId: String, scope: TransportAbsenceScope, reason: String?, expectedVersion: Long?) = jsonObject(
    "clientOperationId" to JsonPrimitive(clientOperationId),
    "scope" to JsonPrimitive(scope.name),
    "reason" to JsonPrimitive(reason),
    "expectedVersion" to JsonPrimitive(expectedVersion),
)
/**
 * A single event is wrapped in an "events" array. Because apiJson encodes defaults, every event
 * field is written.
 */
internal fun offlineTransportAbsenceBatchJson(event: TransportAbsenceOfflineEvent) =
    jsonObject("events" to JsonArray(listOf(apiJson.encodeToJsonElement(TransportAbsenceOfflineEvent.serializer(), event))))
internal fun guardianSharedStopSelectionJson(sharedStopId: String) = jsonObject("sharedStopId" to JsonPrimitive(sharedStopId))
/**
 * Encoded with apiJson, so fields left at their defaults are sent as well.
 */
internal fun guardianServicePointUpdateJson(request: GuardianServicePointUpdateRequest) =
    apiJson.encodeToJsonElement(GuardianServicePointUpdateRequest.serializer(), request).jsonObject

// ── Parsers ──────────────────────────────────────────────────────────────────

internal fun tenants(data: JsonElement): List<TenantOption> = array(data, "tenants")?.mapNotNull { decodeOrNull<TenantOption>(it) }.orEmpty()
/**
 * Null when the token object lacks a required field or has the wrong shape.
 */
internal fun toAccountSessionOrNull(tokens: JsonElement): GuardianAccountSession? = decodeOrNull(tokens)
internal fun toSessionOrNull(tokens: JsonElement): GuardianSession? = decodeOrNull(tokens)
/**
 * Unlike tenants, one context that fails to decode makes the whole call throw.
 */
internal fun parseGuardianContexts(data: JsonElement): List<GuardianSchoolContext> = decode(items(data))
/**
 * These single-object parsers throw when the body does not fit the model. Unknown keys are
 * ignored.
 */
internal fun parseGuardianAccountDeletionResult(data: JsonElement): AccountDeletionResult = decode(data)
internal fun parseGuardianNotificationPreferences(data: JsonElement): GuardianNotificationPreferences = decode(data)
internal fun parseStudentNotificationPreferences(data: JsonElement): StudentNotificationPreferences = decode(data)
internal fun parseGuardianServicePointProfile(data: JsonElement): GuardianServicePointProfile = decode(data)
internal fun parseGuardianServicePointMutationResult(data: JsonElement): GuardianServicePointMutationResult = decode(data)
internal fun parseSchoolTransportLocation(data: JsonElement): SchoolTransportLocation = decode(data)
/**
 * Gives null for one bad item, so callers can skip it and keep the rest.
 */
internal fun parseGuardianSharedTransportStop(item: JsonElement): GuardianSharedTransportStop? = decodeOrNull(item)
internal fun toStudentSummary(item: JsonElement): StudentSummary? = decodeOrNull(item)
/**
 * Unwraps the envelope before decoding, so both {"data": {...}} and a bare object work.
 */
internal fun parseGuardianStudentResponse(raw: JsonElement): StudentDetails = decode(data(raw))

/** The requested page and size fill in what the server leaves out. */
internal fun parseGuardianNotificationPage(data: JsonElement, pageNumber: Int, pageSize: Int): GuardianNotificationPage =
    decode(JsonObject(mapOf("pageNumber" to JsonPrimitive(pageNumber), "pageSize" to JsonPrimitive(pageSize)) + data.jsonObject))

/** Without hasNextPage the next page is derived from totalPages. */
internal fun parseStudentTransportRunHistoryPage(root: JsonElement, studentId: String, pageNumber: Int, pageSize: Int): StudentTransportRunHistoryPage =
    decode<StudentTransportRunHistoryPage>(
        JsonObject(mapOf("pageNumber" to JsonPrimitive(pageNumber), "pageSize" to JsonPrimitive(pageSize)) + root.jsonObject),
    ).let { page -> page.copy(hasNextPage = bool(root, "hasNextPage") ?: (page.pageNumber < page.totalPages)) }

/** A notice without studentId belongs to the requested student; one that does not decode gives null. */
internal fun parseTransportAbsenceNotice(item: JsonElement, studentId: String): StudentTransportAbsenceNotice? =
    decodeOrNull(JsonObject(mapOf("studentId" to JsonPrimitive(studentId)) + (item as? JsonObject ?: return null)))

/** Unwraps the envelope itself; a run of another student or run is rejected. */
internal fun parseTransportRunDetails(root: JsonElement, requestedStudentId: String, requestedRunId: String): TransportRunDetails {
    // The envelope is unwrapped here, so callers may pass the raw response.
    val item = data(root)
    // Built by hand instead of decoded: missing ids take the requested values, missing text fields
    // become "", and a location without usable coordinates becomes null.
    val details = TransportRunDetails(
        studentId = string(item, "studentId") ?: requestedStudentId,
        transportRunId = string(item, "transportRunId") ?: requestedRunId,
        serviceDate = string(item, "serviceDate").orEmpty(),
        direction = string(item, "direction").orEmpty(),
        runStatus = string(item, "runStatus").orEmpty(),
        studentState = string(item, "studentState").orEmpty(),
        boardedAtUtc = string(item, "boardedAtUtc"),
        exitedAtUtc = string(item, "exitedAtUtc"),
        vehicleName = string(item, "vehicleName"),
        actualExitLocation = objectValue(item, "actualExitLocation")?.let(::historicalLocation),
        plannedDropOff = objectValue(item, "plannedDropOff")?.let(::historicalLocation),
        exitLocationAssessment = objectValue(item, "exitLocationAssessment")?.let {
            // isException defaults to false when absent, and the distances stay null when missing
            // or not numeric.
            ExitLocationAssessment(
                status = string(it, "status").orEmpty(),
                exceptionCode = string(it, "exceptionCode"),
                isException = bool(it, "isException") ?: false,
                distanceMeters = double(it, "distanceMeters"),
                thresholdMeters = double(it, "thresholdMeters"),
                accuracyMeters = double(it, "accuracyMeters"),
                maximumAccuracyMeters = double(it, "maximumAccuracyMeters"),
                plannedTarget = objectValue(it, "plannedTarget")?.let(::historicalLocation),
            )
        },
        transportAbsence = objectValue(item, "transportAbsence")?.let { decodeOrNull<TransportAbsence>(it) },
    )
    // Only ids the body actually sent can fail this check, since missing ones were filled from the
    // request. A studentId of another student throws ApiException.
    if (details.studentId != requestedStudentId || details.transportRunId != requestedRunId) {
        throw ApiException("لم يُرجع الخادم تفاصيل الرحلة المطلوبة")
    }
    return details
}

/**
 * The return null inside the constructor arguments leaves the function, so a location with a
 * missing or non-numeric latitude or longitude is dropped as a whole.
 */
private fun historicalLocation(item: JsonObject): HistoricalTransportLocation? = HistoricalTransportLocation(
    source = string(item, "source").orEmpty(),
    latitude = double(item, "latitude") ?: return null,
    longitude = double(item, "longitude") ?: return null,
    occurredAtUtc = string(item, "occurredAtUtc"),
    accuracyMeters = double(item, "accuracyMeters"),
    eventSource = string(item, "eventSource"),
    name = string(item, "name"),
    type = string(item, "type"),
)
