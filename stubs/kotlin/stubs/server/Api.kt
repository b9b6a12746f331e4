// Stands in for: the Guardian backend's REST API (/api/...), answering {"data": …} or problem details.
package stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.time.LocalDate
import kotlin.math.ceil

class Req(val call: ApplicationCall, val body: JsonObject, val tok: Tok?) {
    fun p(name: String) = call.parameters[name]!!
    /** Query value, key matched case-insensitively. */
    fun q(name: String) = call.request.queryParameters.entries().firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    fun qi(name: String, def: Int) = q(name)?.toIntOrNull() ?: def
    val tenant get() = tok!!.tenantId!!
}

private val GET = HttpMethod.Get; private val POST = HttpMethod.Post; private val PUT = HttpMethod.Put
private val PATCH = HttpMethod.Patch; private val DELETE = HttpMethod.Delete

/** One endpoint: [auth] 0 none, 1 account token, 2 tenant token; [fn] runs under the state lock and returns the `data` payload. */
fun Route.endpoint(state: State, m: HttpMethod, path: String, auth: Int, bare: Boolean = false, fn: State.(Req) -> Any?) = route(path, m) {
    handle {
        val text = runCatching { call.receiveText() }.getOrDefault("")
        val body = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrDefault(JsonObject(emptyMap()))
        val (status, out) = try {
            val r = synchronized(state) { state.fn(Req(call, body, state.auth(call.request.headers["Authorization"], auth))) }
            200 to if (bare) j(r) else obj("data" to j(r))
        } catch (e: ApiError) {
            e.status to problem(e.status, e.detail, e.code)
        } catch (e: Exception) {
            400 to problem(400, "Invalid request: ${e.message}", "Request.Invalid")
        }
        call.respondText(out.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))
    }
}

fun problem(status: Int, detail: String, code: String?) = obj(
    "title" to (HttpStatusCode.fromValue(status).description), "status" to status, "detail" to detail, "code" to code, "errorCode" to code,
)

fun <T> page(items: List<T>, pageNumber: Int, pageSize: Int): Pair<List<T>, Map<String, Any>> {
    val size = pageSize.coerceIn(1, 100); val number = pageNumber.coerceAtLeast(1)
    val pages = ceil(items.size / size.toDouble()).toInt()
    return items.drop((number - 1) * size).take(size) to
        mapOf("pageNumber" to number, "pageSize" to size, "totalCount" to items.size, "totalPages" to pages, "hasNextPage" to (number < pages))
}

fun Route.apiRoutes(state: State) {
    fun ep(m: HttpMethod, path: String, auth: Int, fn: State.(Req) -> Any?) = endpoint(state, m, path, auth, fn = fn)
    val studentBase = "/api/guardian/students/{studentId}"

    // ---- auth and account ----
    ep(POST, "/api/auth/login", 0) { r ->
        val digits = { v: String? -> v.orEmpty().filter(Char::isDigit) }
        val g = guardian
        if (g.deletedAt != null || digits(r.body.at("countryCode").s).trimStart('0') != digits(g.countryCode) ||
            digits(r.body.at("phoneNumber").s).trimStart('0') != digits(g.phone) || r.body.at("password").s != g.password
        ) throw ApiError(401, "The phone number or password is incorrect.", "Authentication.InvalidCredentials")
        val tokens = issue("account", null)
        mapOf("tokens" to tokens, "accountSessionTokens" to tokens, "userAccountId" to g.userAccountId, "userDisplayName" to g.displayName,
            "guardianDisplayName" to g.displayName, "requiresTenantSelection" to false, "permissions" to listOf("guardian.students.access"),
            "tenants" to tenants.values.map { mapOf("tenantId" to it.id, "schoolName" to it.name, "roles" to listOf("Guardian"), "permissions" to listOf("guardian.students.access")) })
    }
    ep(POST, "/api/auth/refresh", 0) { r ->
        val rt = r.body.at("refreshToken").s
        val tok = rt?.let { refresh[it] } ?: throw ApiError(401, "The refresh token is invalid or revoked.", "Authentication.RefreshTokenInvalid")
        if (!tok.expires.isAfter(now())) throw ApiError(401, "The refresh token has expired.", "Authentication.RefreshTokenExpired")
        if (guardian.deletedAt != null) throw ApiError(401, "The account was deleted.", "Authentication.RefreshTokenRevoked")
        mapOf("tokens" to accessFor(rt))
    }
    ep(POST, "/api/auth/logout", 0) { r ->
        r.body.at("refreshToken").s?.let { rt -> refresh.remove(rt); access.values.removeIf { it.refresh == rt } }
        mapOf("loggedOut" to true)
    }
    ep(GET, "/api/guardian/contexts", 1) { _ ->
        tenants.values.map { t ->
            mapOf("tenantId" to t.id, "schoolName" to t.name, "students" to students.values.filter { it.tenantId == t.id }.map {
                mapOf("studentId" to it.id, "fullName" to it.fullName, "studentNumber" to it.number, "gradeName" to it.grade, "className" to it.section)
            })
        }
    }
    ep(POST, "/api/auth/tenant-session", 1) { r ->
        val t = tenants[r.body.at("tenantId").s] ?: throw ApiError(403, "No access to this school.", "Authentication.TenantAccessDenied")
        val tokens = issue("tenant", t.id)
        mapOf("tokens" to tokens, "tenantId" to t.id, "roles" to listOf("Guardian"), "permissions" to listOf("guardian.students.access"))
    }
    ep(POST, "/api/account/deletion-requests", 2) { r ->
        if (r.body.at("currentPassword").s != guardian.password) throw ApiError(401, "The password is incorrect.", "AccountDeletion.InvalidPassword")
        guardian.deletedAt = now(); access.clear(); refresh.clear()
        mapOf("status" to "Deleted", "deletedAtUtc" to guardian.deletedAt)
    }
    ep(POST, "/api/auth/change-password", 2) { r ->
        if (r.body.at("currentPassword").s != guardian.password) throw ApiError(400, "The current password is incorrect.", "Authentication.InvalidCurrentPassword")
        val np = r.body.at("newPassword").s.orEmpty()
        if (np.length < 6 || np == guardian.password) throw ApiError(400, "The new password must have at least 6 characters and differ from the current one.", "Authentication.InvalidNewPassword")
        guardian.password = np
        mapOf("changed" to true)
    }

    // ---- notifications and preferences ----
    ep(GET, "/api/guardian/notification-preferences", 2) { mapOf("receivesTransportNotifications" to receivesTransportNotifications) }
    ep(PUT, "/api/guardian/notification-preferences", 2) { r ->
        receivesTransportNotifications = r.body.at("receivesTransportNotifications").b ?: throw ApiError(400, "receivesTransportNotifications is required.", "Preferences.Invalid")
        mapOf("receivesTransportNotifications" to receivesTransportNotifications)
    }
    ep(GET, "/api/guardian/notifications", 2) { r ->
        val isRead = r.q("isRead")?.toBooleanStrictOrNull()
        val items = notifications.sortedByDescending { it.createdAt }.filter { isRead == null || (it.readAt != null) == isRead }
        val (list, meta) = page(items, r.qi("pageNumber", 1), r.qi("pageSize", 20))
        meta + mapOf("items" to list.map { it.json() }, "unreadCount" to notifications.count { it.readAt == null })
    }
    ep(GET, "/api/guardian/notifications/unread-count", 2) { mapOf("unreadCount" to notifications.count { it.readAt == null }) }
    ep(PATCH, "/api/guardian/notifications/{id}/read", 2) { r ->
        val n = notifications.firstOrNull { it.id == r.p("id") } ?: throw ApiError(404, "Notification not found.", "Notification.NotFound")
        if (n.readAt == null) n.readAt = now()
        n.json()
    }
    ep(POST, "/api/guardian/notifications/read-all", 2) {
        val unread = notifications.filter { it.readAt == null }
        unread.forEach { it.readAt = now() }
        mapOf("markedCount" to unread.size)
    }
    ep(GET, "$studentBase/notification-preferences", 2) { r -> mapOf("busApproachNotificationEnabled" to student(r.tok!!, r.p("studentId")).busApproach) }
    ep(PUT, "$studentBase/notification-preferences", 2) { r ->
        val s = student(r.tok!!, r.p("studentId"))
        s.busApproach = r.body.at("busApproachNotificationEnabled").b ?: throw ApiError(400, "busApproachNotificationEnabled is required.", "Preferences.Invalid")
        mapOf("busApproachNotificationEnabled" to s.busApproach)
    }

    // ---- students and runs ----
    ep(GET, "/api/guardian/students", 2) { r ->
        val search = r.q("Search")?.trim().orEmpty()
        val active = r.q("hasActiveRun")?.toBooleanStrictOrNull()
        val items = students.values.filter { it.tenantId == r.tenant && (search.isEmpty() || it.fullName.contains(search, true) || it.number?.contains(search, true) == true) }
            .filter { s -> active == null || active == runs.values.any { it.studentId == s.id && it.progress(now(), runSpeed) < 1.0 } }
        val (list, meta) = page(items, r.qi("PageNumber", 1), r.qi("PageSize", 20))
        meta + mapOf("items" to list.map { studentJson(it) })
    }
    ep(GET, studentBase, 2) { r -> studentJson(student(r.tok!!, r.p("studentId"))) }
    ep(GET, "$studentBase/transport/runs", 2) { r ->
        val s = student(r.tok!!, r.p("studentId"))
        val from = r.q("DateFrom")?.let(LocalDate::parse); val to = r.q("DateTo")?.let(LocalDate::parse)
        val desc = !r.q("SortDirection").equals("Asc", true)
        val all = (history.filter { it.studentId == s.id } + runs.values.filter { it.studentId == s.id }.map { liveView(it) })
            .filter { (from == null || it.date >= from) && (to == null || it.date <= to) }
            .sortedWith(compareBy<PastRun>({ it.date }, { it.start }).let { if (desc) it.reversed() else it })
        val (list, meta) = page(all, r.qi("PageNumber", 1), r.qi("PageSize", 10))
        meta + mapOf("items" to list.map { it.item(absenceFor(s.id, it.date.toString(), it.direction)) })
    }
    ep(GET, "$studentBase/transport/runs/{runId}", 2) { r ->
        val s = student(r.tok!!, r.p("studentId"))
        val run = history.firstOrNull { it.studentId == s.id && it.id == r.p("runId") }
            ?: runs[r.p("runId")]?.takeIf { it.studentId == s.id }?.let { liveView(it) }
            ?: throw ApiError(404, "Transport run not found.", "TransportRun.NotFound")
        run.details(absenceFor(s.id, run.date.toString(), run.direction))
    }

    // ---- absence notices ----
    val absences = "$studentBase/transport/absence-notices"
    ep(GET, absences, 2) { r ->
        val s = student(r.tok!!, r.p("studentId"))
        val from = r.q("dateFrom"); val to = r.q("dateTo"); val cancelled = r.q("includeCancelled")?.toBooleanStrictOrNull() ?: false
        mapOf("items" to notices.filter { it.studentId == s.id && (from == null || it.serviceDate >= from) && (to == null || it.serviceDate <= to) && (cancelled || it.status == "Active") }
            .sortedBy { it.serviceDate }.map { it.json() })
    }
    ep(PUT, "$absences/{serviceDate}", 2) { r ->
        val s = student(r.tok!!, r.p("studentId"))
        upsertAbsence(s.id, r.p("serviceDate"), r.body.at("clientOperationId").s, r.body.at("scope").s, r.body.at("reason").s?.trim()?.ifEmpty { null }, r.body.at("expectedVersion").l).json()
    }
    ep(POST, "$absences/{serviceDate}/cancel", 2) { r ->
        val s = student(r.tok!!, r.p("studentId"))
        cancelAbsence(s.id, r.p("serviceDate"), r.body.at("clientOperationId").s, r.body.at("expectedVersion").l).json()
    }
    ep(POST, "/api/offline-events/batch", 2) { r ->
        mapOf("results" to r.body.at("events").arr.map { e ->
            val id = e.at("clientEventId").s ?: throw ApiError(400, "clientEventId is required.", "OfflineEvents.Invalid")
            processedEvents.getOrPut(id) {
                val p = e.at("payload")
                try {
                    val s = student(r.tok!!, p.at("studentId").s.orEmpty())
                    val date = p.at("serviceDate").s.orEmpty()
                    val n = if (p.at("action").s.orEmpty().contains("cancel", true)) cancelAbsence(s.id, date, id, p.at("expectedVersion").l)
                    else upsertAbsence(s.id, date, id, p.at("scope").s, p.at("reason").s, p.at("expectedVersion").l)
                    obj("clientEventId" to id, "status" to "Applied", "notice" to n.json())
                } catch (x: ApiError) {
                    obj("clientEventId" to id, "status" to "Rejected", "code" to x.code, "errorCode" to x.code, "detail" to x.detail)
                }
            }
        })
    }

    // ---- service points and shared stops ----
    ep(GET, "$studentBase/transport/service-points", 2) { r ->
        val s = student(r.tok!!, r.p("studentId")); val pr = profile(s.id)
        mapOf("studentId" to s.id, "revision" to pr.revision, "points" to pr.points.map { it.json() })
    }
    ep(PUT, "$studentBase/transport/service-points/{pointId}", 2) { r -> updatePoint(student(r.tok!!, r.p("studentId")), r.p("pointId"), r.body) }
    ep(GET, "$studentBase/transport/shared-stops", 2) { r ->
        val s = student(r.tok!!, r.p("studentId")); val usage = r.q("usage")
        val selected = profile(s.id).points.filter { it.isCurrent && it.sharedStopId != null && (usage == null || it.serves(usage)) }.map { it.sharedStopId }
        mapOf("items" to sharedStops.filter { it.tenantId == s.tenantId && (usage == null || usage in it.usages) }.map {
            mapOf("id" to it.id, "latitude" to it.lat, "longitude" to it.lng, "displayName" to it.name, "description" to it.description, "isSelected" to (it.id in selected))
        })
    }
    ep(PUT, "$studentBase/transport/shared-stops/{usage}", 2) { r ->
        val s = student(r.tok!!, r.p("studentId"))
        val id = r.body.at("sharedStopId").s?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "sharedStopId is required.", "SharedStop.Invalid")
        selectSharedStop(s, r.p("usage"), id)
        mapOf("revision" to profile(s.id).revision)
    }
    ep(GET, "/api/transport-settings/school-location", 2) { r ->
        val t = tenants[r.tenant]!!
        mapOf("isConfigured" to true, "latitude" to t.lat, "longitude" to t.lng, "label" to (t.label ?: t.name))
    }

    // ---- push devices ----
    ep(POST, "/api/notifications/devices", 2) { r ->
        val inst = r.body.at("installationId").s?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "installationId is required.", "PushDevice.Invalid")
        val token = r.body.at("registrationToken").s?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "registrationToken is required.", "PushDevice.Invalid")
        val d = devices.firstOrNull { it.installationId == inst } ?: Device(nextId("dev"), inst, token, "", "").also { devices += it }
        d.apply { this.token = token; platform = r.body.at("platform").s ?: "Android"; application = r.body.at("application").s ?: "Guardian"; isActive = true }
        mapOf("id" to d.id, "installationId" to d.installationId, "isActive" to true)
    }
    ep(DELETE, "/api/notifications/devices/{id}", 2) { r ->
        val d = devices.firstOrNull { it.id == r.p("id") } ?: throw ApiError(404, "Device not found.", "PushDevice.NotFound")
        d.isActive = false
        mapOf("id" to d.id, "isActive" to false)
    }
    ep(GET, "/api/notifications/devices", 2) {
        mapOf("items" to devices.map { mapOf("id" to it.id, "installationId" to it.installationId, "platform" to it.platform, "application" to it.application, "isActive" to it.isActive) })
    }

    // ---- version check ----
    ep(POST, "/api/mobile-app-versions/check", 0) { r ->
        val current = r.body.at("currentBuildNumber").l?.toInt() ?: 0
        val v = version
        val available = v.isConfigured && v.latestBuildNumber > current
        mapOf("application" to (r.body.at("application").s ?: "Guardian"), "platform" to (r.body.at("platform").s ?: "Android"),
            "currentBuildNumber" to current, "isConfigured" to v.isConfigured, "updateAvailable" to available,
            "updateRequired" to (available && (v.updateRequired || current < v.minimumSupportedBuildNumber)),
            "latestVersion" to v.latestVersion, "latestBuildNumber" to v.latestBuildNumber, "minimumSupportedBuildNumber" to v.minimumSupportedBuildNumber,
            "message" to v.message, "storeUrl" to v.storeUrl)
    }
}
