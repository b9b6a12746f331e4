/*
 * Implements the guardian remote data source over a Ktor HttpClient, turning each operation into
 * one JSON request against a fixed API path and mapping the reply into app models. Every method
 * goes through the private call, which joins baseUrl and the path, adds a bearer token when one is
 * given, parses the body leniently and throws ApiException on a non-success status; most methods
 * then pass that result through data(...) and a parser. Login can return an account-level session
 * plus tenant options, and tenantSession later exchanges the account token for a school session.
 * Readers accept several response shapes by trying alternative keys and falling back to defaults.
 */
package com.eldabex.familyapp.data.api

import com.eldabex.familyapp.data.models.AccountDeletionResult
import com.eldabex.familyapp.data.models.GuardianNotificationPage
import com.eldabex.familyapp.data.models.GuardianNotificationPreferences
import com.eldabex.familyapp.data.models.GuardianSchoolContext
import com.eldabex.familyapp.data.models.GuardianServicePointMutationResult
import com.eldabex.familyapp.data.models.GuardianServicePointProfile
import com.eldabex.familyapp.data.models.GuardianServicePointUpdateRequest
import com.eldabex.familyapp.data.models.GuardianSession
import com.eldabex.familyapp.data.models.GuardianSharedTransportStop
import com.eldabex.familyapp.data.models.LoginRequest
import com.eldabex.familyapp.data.models.PushDeviceRegistration
import com.eldabex.familyapp.data.models.PushDeviceRegistrationRequest
import com.eldabex.familyapp.data.models.PushDeviceRegistrationSummary
import com.eldabex.familyapp.data.models.SchoolTransportLocation
import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.models.StudentNotificationPreferences
import com.eldabex.familyapp.data.models.StudentPage
import com.eldabex.familyapp.data.models.StudentTransportAbsenceNotice
import com.eldabex.familyapp.data.models.StudentTransportRunHistoryPage
import com.eldabex.familyapp.data.models.TransportAbsenceOfflineEvent
import com.eldabex.familyapp.data.models.TransportAbsenceScope
import com.eldabex.familyapp.data.models.TransportRunDetails
import com.eldabex.familyapp.settings.BuildConfiguration
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The API root comes from BuildConfiguration.current.apiBaseUrl unless a caller passes another; a
 * trailing slash on it is harmless because call trims it before appending each path.
 */
class GuardianApi(
    client: HttpClient,
    private val baseUrl: String = BuildConfiguration.current.apiBaseUrl,
) : ApiContract(client), GuardianRemoteDataSource {
    /**
     * Ignoring unknown keys lets replies carry fields this client does not model without failing
     * the parse; only call uses this instance.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Sent without an access token; a missing tenantId goes out as an explicit JSON null rather
     * than being left out of the body.
     */
    override suspend fun login(request: LoginRequest): LoginPayload {
        val data = data(
            call(
                HttpMethod.Post,
                "/api/auth/login",
                jsonObject(
                    "countryCode" to JsonPrimitive(request.countryCode),
                    "phoneNumber" to JsonPrimitive(request.phoneNumber),
                    "password" to JsonPrimitive(request.password),
                    "tenantId" to (request.tenantId?.let { JsonPrimitive(it) } ?: JsonNull),
                ),
                accessToken = null,
            ),
        )
        val tenantOptions = tenants(data)
        // Picks the tenant whose id matches the request, else the only tenant if exactly one
        // exists; with a null tenantId and one option that option is chosen, while two options and
        // no match leave it null.
        val selectedTenant = tenantOptions.firstOrNull { it.tenantId == request.tenantId } ?: tenantOptions.singleOrNull()
        val tokens = objectValue(data, "tokens")
        // Account-level tokens come from accountSessionTokens when present, otherwise the same
        // tokens object used for the school session.
        val accountTokens = objectValue(data, "accountSessionTokens") ?: tokens
        // userAccountId is read from the top level first and then from inside the account token
        // object; the display name tries userDisplayName and then guardianDisplayName.
        val accountSession = accountTokens
            ?.let(::toAccountSessionOrNull)
            ?.copy(
                userAccountId = string(data, "userAccountId") ?: accountTokens?.let { string(it, "userAccountId") },
                userDisplayName = string(data, "userDisplayName") ?: string(data, "guardianDisplayName"),
            )
        // The school session is dropped whenever the server sets requiresTenantSelection, so the
        // caller must pick a tenant and call tenantSession; permissions from the tokens object
        // win, and the selected tenant's list is used only when that list is empty.
        val session = tokens?.let(::toSessionOrNull)
            ?.takeUnless { bool(data, "requiresTenantSelection") == true }
            ?.copy(
                userAccountId = string(data, "userAccountId"),
                tenantId = selectedTenant?.tenantId ?: request.tenantId,
                schoolName = selectedTenant?.schoolName,
                userDisplayName = string(data, "userDisplayName") ?: string(data, "guardianDisplayName"),
                roles = selectedTenant?.roles.orEmpty(),
                permissions = strings(tokens ?: data, "permissions").ifEmpty { selectedTenant?.permissions.orEmpty() },
            )
        // A missing requiresTenantSelection flag counts as false, so an older-shaped reply is
        // treated as a direct sign-in.
        return LoginPayload(
            session = session,
            requiresTenantSelection = bool(data, "requiresTenantSelection") ?: false,
            tenants = tenantOptions,
            accountSession = accountSession,
        )
    }

    /**
     * Tokens may be nested under tokens or sit at the root of the reply; if no session can be
     * built from them, a fixed ApiException message is thrown instead of returning a partial
     * session.
     */
    override suspend fun refresh(refreshToken: String): GuardianSession {
        val data = data(call(HttpMethod.Post, "/api/auth/refresh", jsonObject("refreshToken" to JsonPrimitive(refreshToken)), null))
        val tokens = objectValue(data, "tokens") ?: data
        return toSessionOrNull(tokens) ?: throw ApiException("تعذر تجديد الجلسة")
    }

    /**
     * The reply body is not read, but a non-success status still throws from call.
     */
    override suspend fun logout(refreshToken: String) {
        call(HttpMethod.Post, "/api/auth/logout", jsonObject("refreshToken" to JsonPrimitive(refreshToken)), null)
    }

    /**
     * Uses the account-level token from login rather than a school session token.
     */
    override suspend fun guardianContexts(accountAccessToken: String): List<GuardianSchoolContext> =
        parseGuardianContexts(data(call(HttpMethod.Get, "/api/guardian/contexts", null, accountAccessToken)))

    /**
     * Exchanges the account token for a session scoped to one tenant, accepting tokens nested or
     * at the root, and throws when none can be built.
     */
    override suspend fun tenantSession(accountAccessToken: String, tenantId: String): GuardianSession {
        val data = data(
            call(
                HttpMethod.Post,
                "/api/auth/tenant-session",
                jsonObject("tenantId" to JsonPrimitive(tenantId)),
                accountAccessToken,
            ),
        )
        val tokens = objectValue(data, "tokens") ?: data
        return toSessionOrNull(tokens) ?: throw ApiException("لم تُرجع الخدمة جلسة مدرسة صالحة")
    }

    override suspend fun requestAccountDeletion(
        accessToken: String,
        currentPassword: String,
    ): AccountDeletionResult =
        parseGuardianAccountDeletionResult(
            data(
                call(
                    HttpMethod.Post,
                    "/api/account/deletion-requests",
                    guardianAccountDeletionJson(currentPassword),
                    accessToken,
                ),
            ),
        )

    override suspend fun changePassword(accessToken: String, currentPassword: String, newPassword: String) {
        call(
            HttpMethod.Post,
            "/api/auth/change-password",
            jsonObject("currentPassword" to JsonPrimitive(currentPassword), "newPassword" to JsonPrimitive(newPassword)),
            accessToken,
        )
    }

    override suspend fun notificationPreferences(accessToken: String): GuardianNotificationPreferences =
        parseGuardianNotificationPreferences(
            data(call(HttpMethod.Get, "/api/guardian/notification-preferences", null, accessToken)),
        )

    override suspend fun updateNotificationPreferences(
        accessToken: String,
        receivesTransportNotifications: Boolean,
    ): GuardianNotificationPreferences =
        parseGuardianNotificationPreferences(
            data(
                call(
                    HttpMethod.Put,
                    "/api/guardian/notification-preferences",
                    guardianNotificationPreferencesJson(receivesTransportNotifications),
                    accessToken,
                ),
            ),
        )

    override suspend fun guardianNotifications(
        accessToken: String,
        pageNumber: Int,
        pageSize: Int,
        isRead: Boolean?,
    ): GuardianNotificationPage {
        // Only present filters are added; for page 2, size 20 and isRead false the query is
        // pageNumber=2&pageSize=20&isRead=false, and a null isRead leaves the read state
        // unfiltered.
        val query = buildList {
            add("pageNumber=$pageNumber")
            add("pageSize=$pageSize")
            isRead?.let { add("isRead=$it") }
        }.joinToString("&")
        // The requested page number and size are handed to the parser alongside the reply.
        return parseGuardianNotificationPage(
            data(call(HttpMethod.Get, "/api/guardian/notifications?$query", null, accessToken)),
            pageNumber = pageNumber,
            pageSize = pageSize,
        )
    }

    /**
     * A missing count yields 0 and a negative one is clamped up to 0, so callers never see a value
     * below zero.
     */
    override suspend fun guardianNotificationUnreadCount(accessToken: String): Int =
        int(data(call(HttpMethod.Get, "/api/guardian/notifications/unread-count", null, accessToken)), "unreadCount")
            ?.coerceAtLeast(0)
            ?: 0

    override suspend fun markGuardianNotificationRead(accessToken: String, notificationId: String) {
        // The notification id is passed through urlValue before it is placed in the path.
        call(
            HttpMethod.Patch,
            "/api/guardian/notifications/${notificationId.urlValue()}/read",
            null,
            accessToken,
        )
    }

    override suspend fun markAllGuardianNotificationsRead(accessToken: String) {
        call(HttpMethod.Post, "/api/guardian/notifications/read-all", null, accessToken)
    }

    override suspend fun studentNotificationPreferences(accessToken: String, studentId: String): StudentNotificationPreferences =
        parseStudentNotificationPreferences(
            data(
                call(
                    HttpMethod.Get,
                    "/api/guardian/students/${studentId.urlValue()}/notification-preferences",
                    null,
                    accessToken,
                ),
            ),
        )

    override suspend fun updateStudentNotificationPreferences(
        accessToken: String,
        studentId: String,
        busApproachNotificationEnabled: Boolean,
    ): StudentNotificationPreferences =
        parseStudentNotificationPreferences(
            data(
                call(
                    HttpMethod.Put,
                    "/api/guardian/students/${studentId.urlValue()}/notification-preferences",
                    studentNotificationPreferencesJson(busApproachNotificationEnabled),
                    accessToken,
                ),
            ),
        )

    override suspend fun students(
        accessToken: String,
        page: Int,
        search: String?,
        activeOnly: Boolean,
    ): StudentPage {
        // Page size is fixed at 20 and blank searches are left out; for page 1, search "  " and
        // activeOnly true the query is PageNumber=1&PageSize=20&hasActiveRun=true.
        val query = listOfNotNull(
            "PageNumber=$page",
            "PageSize=20",
            search?.takeIf(String::isNotBlank)?.let { "Search=${it.urlValue()}" },
            if (activeOnly) "hasActiveRun=true" else null,
        ).joinToString("&")
        val data = data(call(HttpMethod.Get, "/api/guardian/students?$query", null, accessToken))
        // Items are read from items, students or results, or from the root when it is itself an
        // array, otherwise an empty list.
        val items = array(data, "items") ?: array(data, "students") ?: array(data, "results") ?: data as? JsonArray ?: JsonArray(emptyList())
        // The server's page number wins over the requested one when it is present.
        val resolvedPage = int(data, "pageNumber") ?: page
        val totalPages = int(data, "totalPages")
        val students = items.mapNotNull(::toStudentSummary)
        // With totalPages, page 3 of 3 gives no next page; without it, a full batch of 20 raw
        // items means more may follow, and 19 means none; the count is taken before invalid
        // entries are dropped by mapNotNull.
        return StudentPage(
            students = students,
            page = resolvedPage,
            hasNextPage = if (totalPages != null) resolvedPage < totalPages else items.size == 20,
            lastUpdatedAtUtc = null,
        )
    }

    /**
     * Unlike most methods here, the raw reply goes straight to the parser without data(...).
     */
    override suspend fun student(accessToken: String, studentId: String): StudentDetails =
        parseGuardianStudentResponse(call(HttpMethod.Get, "/api/guardian/students/${studentId.urlValue()}", null, accessToken))

    override suspend fun transportRuns(
        accessToken: String,
        studentId: String,
        page: Int,
        pageSize: Int,
        dateFrom: String?,
        dateTo: String?,
    ): StudentTransportRunHistoryPage {
        // When no upper bound is given, today's date in the device's default time zone is used, so
        // DateTo is always sent and is formatted as an ISO calendar date.
        val asOf = dateTo ?: Clock.System
            .now()
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
            .toString()
        // Runs are requested newest first by service date; DateFrom is included only when
        // supplied.
        val query = listOfNotNull(
            "PageNumber=$page",
            "PageSize=$pageSize",
            "SortBy=serviceDate",
            "SortDirection=Desc",
            dateFrom?.let { "DateFrom=${it.urlValue()}" },
            "DateTo=${asOf.urlValue()}",
        ).joinToString("&")
        val response = call(
            HttpMethod.Get,
            "${studentId.guardianTransportRunsPath()}?$query",
            null,
            accessToken,
        )
        return parseStudentTransportRunHistoryPage(
            root = data(response),
            studentId = studentId,
            pageNumber = page,
            pageSize = pageSize,
        )
    }

    override suspend fun transportAbsenceNotices(
        accessToken: String,
        studentId: String,
        dateFrom: String,
        dateTo: String,
        includeCancelled: Boolean,
    ): List<StudentTransportAbsenceNotice> {
        // Both dates are passed through urlValue, and includeCancelled is written as true or
        // false.
        val query = "dateFrom=${dateFrom.urlValue()}&dateTo=${dateTo.urlValue()}&includeCancelled=$includeCancelled"
        val root = data(
            call(
                HttpMethod.Get,
                "${studentId.guardianTransportAbsencePath()}?$query",
                null,
                accessToken,
            ),
        )
        // Accepts a bare array or an items field; entries the parser rejects are dropped, and the
        // rest are ordered by service date ascending, the reverse of transportRuns.
        val items = root as? JsonArray ?: array(root, "items") ?: JsonArray(emptyList())
        return items
            .mapNotNull { item -> parseTransportAbsenceNotice(item, studentId) }
            .sortedBy { it.serviceDate }
    }

    override suspend fun upsertTransportAbsenceNotice(
        accessToken: String,
        studentId: String,
        serviceDate: String,
        clientOperationId: String,
        scope: TransportAbsenceScope,
        reason: String?,
        expectedVersion: Long?,
    ): StudentTransportAbsenceNotice {
        // The notice is addressed by service date in the path, with the client operation id and
        // optional expected version sent in the body.
        val root = data(
            call(
                HttpMethod.Put,
                "${studentId.guardianTransportAbsencePath()}/${serviceDate.urlValue()}",
                transportAbsenceUpsertJson(
                    clientOperationId = clientOperationId,
                    scope = scope,
                    reason = reason,
                    expectedVersion = expectedVersion,
                ),
                accessToken,
            ),
        )
        // A reply that cannot be read as a notice raises an ApiException with a fixed message
        // instead of returning null.
        return parseTransportAbsenceNotice(root, studentId)
            ?: throw ApiException("لم يُرجع الخادم سجل اعتذار صالحًا")
    }

    /**
     * Cancelling, unlike upserting, requires an expected version, and posts to the cancel sub-path
     * of the same date.
     */
    override suspend fun cancelTransportAbsenceNotice(
        accessToken: String,
        studentId: String,
        serviceDate: String,
        clientOperationId: String,
        expectedVersion: Long,
    ): StudentTransportAbsenceNotice {
        val root = data(
            call(
                HttpMethod.Post,
                "${studentId.guardianTransportAbsencePath()}/${serviceDate.urlValue()}/cancel",
                jsonObject(
                    "clientOperationId" to JsonPrimitive(clientOperationId),
                    "expectedVersion" to JsonPrimitive(expectedVersion),
                ),
                accessToken,
            ),
        )
        return parseTransportAbsenceNotice(root, studentId)
            ?: throw ApiException("لم يُرجع الخادم سجل اعتذار صالحًا")
    }

    override suspend fun submitOfflineTransportAbsenceEvent(
        accessToken: String,
        event: TransportAbsenceOfflineEvent,
    ) {
        // The event is wrapped by offlineTransportAbsenceBatchJson for the batch endpoint, and the
        // reply body is not read.
        call(
            HttpMethod.Post,
            "/api/offline-events/batch",
            offlineTransportAbsenceBatchJson(event),
            accessToken,
        )
    }

    override suspend fun servicePoints(
        accessToken: String,
        studentId: String,
    ): GuardianServicePointProfile =
        parseGuardianServicePointProfile(
            data(
                call(
                    method = HttpMethod.Get,
                    path = "/api/guardian/students/${studentId.urlValue()}/transport/service-points",
                    body = null,
                    accessToken = accessToken,
                ),
            ),
        )

    override suspend fun sharedStops(
        accessToken: String,
        studentId: String,
        usage: String,
    ): List<GuardianSharedTransportStop> =
        run {
            // usage is first passed to guardianSharedStopsUsage, and it is that result, not the
            // raw argument, that goes into the query.
            val safeUsage = guardianSharedStopsUsage(usage)
            val root = data(
                call(
                    method = HttpMethod.Get,
                    path = "${studentId.guardianSharedStopsPath()}?usage=${safeUsage.urlValue()}",
                    body = null,
                    accessToken = accessToken,
                ),
            )
            (root as? JsonArray ?: array(root, "items") ?: JsonArray(emptyList()))
                .mapNotNull(::parseGuardianSharedTransportStop)
        }

    override suspend fun selectSharedStop(
        accessToken: String,
        studentId: String,
        usage: String,
        sharedStopId: String,
    ) {
        // The usage check and the non-blank stop id check both run before any request; a blank id
        // fails require with IllegalArgumentException.
        val safeUsage = guardianSharedStopsUsage(usage)
        require(sharedStopId.isNotBlank()) {
            "A shared stop is required."
        }
        call(
            method = HttpMethod.Put,
            path = "${studentId.guardianSharedStopsPath()}/${safeUsage.urlValue()}",
            body = guardianSharedStopSelectionJson(sharedStopId),
            accessToken = accessToken,
        )
    }

    override suspend fun updateServicePoint(
        accessToken: String,
        studentId: String,
        servicePointId: String,
        request: GuardianServicePointUpdateRequest,
    ): GuardianServicePointMutationResult =
        parseGuardianServicePointMutationResult(
            data(
                call(
                    method = HttpMethod.Put,
                    path = "/api/guardian/students/${studentId.urlValue()}/transport/service-points/${servicePointId.urlValue()}",
                    body = guardianServicePointUpdateJson(request),
                    accessToken = accessToken,
                ),
            ),
        )

    override suspend fun schoolTransportLocation(accessToken: String): SchoolTransportLocation =
        parseSchoolTransportLocation(
            data(
                call(
                    method = HttpMethod.Get,
                    path = "/api/transport-settings/school-location",
                    body = null,
                    accessToken = accessToken,
                ),
            ),
        )

    override suspend fun registerPushDevice(
        accessToken: String,
        request: PushDeviceRegistrationRequest,
    ): PushDeviceRegistration {
        val root = data(
            call(
                HttpMethod.Post,
                "/api/notifications/devices",
                jsonObject(
                    "installationId" to JsonPrimitive(request.installationId),
                    "registrationToken" to JsonPrimitive(request.registrationToken),
                    "platform" to JsonPrimitive(request.platform),
                    "application" to JsonPrimitive(request.application),
                ),
                accessToken,
            ),
        )
        // The registration id is mandatory and its absence throws; installationId falls back to
        // the one sent, and a missing isActive counts as active.
        return PushDeviceRegistration(
            id = string(root, "id") ?: throw ApiException("لم يُرجع الخادم معرّف تسجيل الإشعارات"),
            installationId = string(root, "installationId") ?: request.installationId,
            isActive = bool(root, "isActive") ?: true,
        )
    }

    override suspend fun deactivatePushDevice(accessToken: String, registrationId: String) {
        call(HttpMethod.Delete, "/api/notifications/devices/${registrationId.urlValue()}", null, accessToken)
    }

    /** Lists the push device registrations visible to the account. */
    override suspend fun pushDevices(accessToken: String): List<PushDeviceRegistrationSummary> {
        // Accepts a bare array or an items or devices field, else an empty list.
        val root = data(call(HttpMethod.Get, "/api/notifications/devices", null, accessToken))
        val items = root as? JsonArray
            ?: array(root, "items")
            ?: array(root, "devices")
            ?: JsonArray(emptyList())

        return items.mapNotNull { itemElement ->
            val item = itemElement as? JsonObject ?: return@mapNotNull null
            // The id may arrive as id or registrationId; entries with neither, or without
            // installationId, are dropped.
            val registrationId = string(item, "id") ?: string(item, "registrationId") ?: return@mapNotNull null
            PushDeviceRegistrationSummary(
                id = registrationId,
                installationId = string(item, "installationId") ?: return@mapNotNull null,
                isActive = bool(item, "isActive") ?: true,
            )
        }
    }

    /**
     * Every request goes through here: non-success statuses always throw, and successes always
     * return some JSON element, never null.
     */
    private suspend fun call(
        method: HttpMethod,
        path: String,
        body: JsonObject?,
        accessToken: String?,
    ): JsonElement {
        // Trimming the base URL's trailing slashes prevents a double slash, since every path given
        // here starts with one.
        val url = baseUrl.trimEnd('/') + path
        val response = client.request {
            url(url)
            this.method = method
            // The JSON content type is set on every request, including GET and DELETE calls that
            // carry no body.
            contentType(ContentType.Application.Json)
            // No Authorization header is sent when the token is null, as for login, refresh,
            // logout and a transportRunDetails call with a null token.
            accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            // The body is sent as the JsonObject's string form.
            body?.let { setBody(it.toString()) }
        }
        // An empty or non-JSON body becomes null instead of throwing, so an error status is still
        // reported with its real status code.
        val root = runCatching { json.parseToJsonElement(response.bodyAsText()) }.getOrNull()
        if (!response.status.isSuccess()) {
            // The message is taken from detail, then message, then error, else a fixed fallback,
            // and carries the HTTP status value and the problemCode of the body when it parsed.
            throw ApiException(
                message = root?.let { string(it, "detail") }
                    ?: root?.let { string(it, "message") }
                    ?: root?.let { string(it, "error") }
                    ?: "تعذر إتمام الطلب",
                statusCode = response.status.value,
                errorCode = root?.problemCode(),
            )
        }
        // A successful reply with an empty or unreadable body becomes an empty object, so readers
        // see missing keys rather than a null root.
        return root ?: JsonObject(emptyMap())
    }

    /**
     * Loads the details of a single transport run of a student.
     */
    suspend fun transportRunDetails(
        accessToken: String?,
        studentId: String,
        transportRunId: String,
    ): TransportRunDetails {
        // Not part of the interface overrides; the token may be null, and the raw reply is given
        // to the parser with the requested student and run ids, without data(...).
        val root = call(
            method = HttpMethod.Get,
            path = "/api/guardian/students/${studentId.urlValue()}/transport/runs/${transportRunId.urlValue()}",
            body = null,
            accessToken = accessToken,
        )

        return parseTransportRunDetails(
            root = root,
            requestedStudentId = studentId,
            requestedRunId = transportRunId,
        )
    }
}
