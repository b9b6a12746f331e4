// Stands in for: the Guardian backend's database and domain rules, seeded from stubs/data/seed.json.
package stubs.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.cos

/**
 * The server's whole state. Tests may read and change it (lock on the object when the server runs).
 * Useful knobs: [runSpeed], [setProgress], [version] / [setRequiredUpdate] / [setOptionalUpdate],
 * [accessTokenSeconds], [expireAccessTokens], [revokeRefreshTokens], [clock].
 */
class State(runSpeed: Double) {
    var clock: () -> Instant = { Instant.now() }
    val zone: ZoneId = ZoneId.systemDefault()
    fun now(): Instant = clock()
    fun today(): LocalDate = LocalDate.ofInstant(now(), zone)

    /** Simulated seconds per real second for the live runs (0 freezes them). */
    var runSpeed: Double = runSpeed
        set(v) { synchronized(this) { runs.values.forEach { it.rebase(now(), field) }; field = v } }
    var accessTokenSeconds = 15 * 60L
    var refreshTokenSeconds = 30 * 86400L

    lateinit var guardian: Guardian
    val tenants = LinkedHashMap<String, Tenant>()
    val students = LinkedHashMap<String, Student>()
    val runs = LinkedHashMap<String, Run>()
    val history = ArrayList<PastRun>()
    val profiles = HashMap<String, Profile>()
    val sharedStops = ArrayList<SharedStop>()
    val notices = ArrayList<Notice>()
    val notifications = ArrayList<Notification>()
    val devices = ArrayList<Device>()
    val access = HashMap<String, Tok>()
    val refresh = HashMap<String, Tok>()
    val appliedOperations = HashMap<String, String>()
    val processedEvents = HashMap<String, JsonObject>()
    var receivesTransportNotifications = true
    var version = VersionConfig()
    /** Called (under the lock) with the ids of students whose run status changed. */
    var onStatusChanged: (List<String>) -> Unit = {}
    private var seq = 0
    fun nextId(prefix: String) = "$prefix-${++seq}"

    @Synchronized
    fun load(seedText: String = readSeed()) {
        listOf(tenants, students, runs, profiles, access, refresh, appliedOperations, processedEvents).forEach { it.clear() }
        listOf(history, sharedStops, notices, notifications, devices).forEach { it.clear() }
        seq = 1000
        val seed = Json.parseToJsonElement(seedText)
        templates = seed.at("notificationTemplates")
        val now = now(); val today = today()
        seed.at("guardian").let { guardian = Guardian(it.at("userAccountId").s!!, it.at("countryCode").s!!, it.at("phoneNumber").s!!, it.at("password").s!!, it.at("displayName").s!!) }
        receivesTransportNotifications = seed.at("guardian").at("receivesTransportNotifications").b ?: true
        seed.at("tenants").arr.forEach { t -> tenants[t.at("tenantId").s!!] = Tenant(t.at("tenantId").s!!, t.at("schoolName").s!!, t.at("latitude").d!!, t.at("longitude").d!!, t.at("label").s) }
        seed.at("sharedStops").arr.forEach { p ->
            sharedStops += SharedStop(p.at("id").s!!, p.at("tenantId").s!!, p.at("displayName").s!!, p.at("description").s, p.at("latitude").d!!, p.at("longitude").d!!, p.at("usages").arr.map { it.s!! })
        }
        val since = now.minus(30, ChronoUnit.DAYS)
        for (st in seed.at("students").arr) {
            val s = Student(st.at("id").s!!, st.at("fullName").s!!, st.at("studentNumber").s, st.at("grade").s, st.at("section").s, st.at("tenantId").s!!, st.at("busApproachNotificationEnabled").b ?: true)
            students[s.id] = s
            profiles[s.id] = Profile(st.at("servicePointRevision").l ?: 1, st.at("servicePoints").arr.map { p ->
                Point(p.at("id").s!!, p.at("type").s!!, p.at("usage").s!!, p.at("source").s ?: "Guardian", p.at("latitude").d!!, p.at("longitude").d!!, p.at("description").s, since, since, sharedStopId = p.at("sharedStopId").s)
            }.toMutableList())
            val r = st.at("run") ?: continue
            val road = r.at("road").arr.map { p -> doubleArrayOf(p.arr[0].d!!, p.arr[1].d!!) }
            val stops = r.at("stops").arr.map { p -> val i = p.at("at").l!!.toInt(); Stop(p.at("id").s!!, p.at("displayName").s!!, road[i][0], road[i][1], p.at("type").s ?: "Stop") }
            runs[r.at("transportRunId").s!!] = Run(r.at("transportRunId").s!!, s.id, r.at("direction").s ?: "ToSchool", r.at("vehicleName").s!!, r.at("displayName").s!!,
                road, stops, r.at("studentStopAt").l!!.toInt(), r.at("durationSeconds").l ?: 1500, r.at("startProgress").d ?: 0.0, now, r.at("isExceptional").b ?: false)
        }
        seed.at("version")?.let { v ->
            version = VersionConfig(v.at("isConfigured").b ?: false, v.at("latestVersion").s, v.at("latestBuildNumber").l?.toInt() ?: 1,
                v.at("minimumSupportedBuildNumber").l?.toInt() ?: 1, v.at("updateRequired").b ?: false, v.at("message").s, v.at("storeUrl").s)
        }
        for (a in seed.at("absences").arr) {
            val at = now.minus(a.at("submittedDaysAgo").l ?: 5, ChronoUnit.DAYS)
            val cancelled = a.at("status").s == "Cancelled"
            notices += Notice(nextId("abs"), a.at("studentId").s!!, today.plusDays(a.at("daysFromToday").l!!).toString(), a.at("scope").s!!,
                if (cancelled) "Cancelled" else "Active", a.at("reason").s, at, at, if (cancelled) at else null, if (cancelled) 2 else 1)
        }
        generateHistory(seed.at("history"), today)
        generateNotifications(seed, now, today)
        runs.values.forEach { it.lastStatus = it.status(it.progress(now, this.runSpeed)) }
    }

    private fun generateHistory(h: JsonElement?, today: LocalDate) {
        val days = h.at("days").l ?: 12
        for (s in students.values) for (k in 1..days) for (dir in listOf("ToSchool", "FromSchool")) {
            val date = today.minusDays(k)
            val start = date.atTime(if (dir == "ToSchool") 6 else 12, 30 + ((k * 7) % 20).toInt()).atZone(zone).toInstant()
            val absent = notices.any { it.studentId == s.id && it.serviceDate == date.toString() && it.covers(dir) }
            val t = tenants[s.tenantId]!!
            val drop = profiles[s.id]!!.points.first { it.serves("DropOff") }
            val planned = if (dir == "ToSchool") doubleArrayOf(t.lat, t.lng) else doubleArrayOf(drop.lat, drop.lng)
            val ex = h.at("exceptions").arr.firstOrNull { it.at("studentId").s == s.id && it.at("daysAgo").l == k && it.at("direction").s == dir }
            val off = ex.at("offsetMeters").d ?: (8.0 + (k * 13 + s.id.length) % 25)
            val exit = if (absent || ex.at("missingLocation").b == true) null
            else doubleArrayOf(planned[0] + off * 0.6 / 111320, planned[1] + off * 0.8 / (111320 * cos(Math.toRadians(planned[0]))))
            history += PastRun(s.id, "run-${s.id.removePrefix("s-")}-${date.format(DateTimeFormatter.BASIC_ISO_DATE)}-${if (dir == "ToSchool") "am" else "pm"}",
                date, dir, start, if (absent) null else start.plusSeconds(60L * (8 + k % 5)), if (absent) null else start.plusSeconds(60L * (30 + k % 7)),
                exit, planned, if (dir == "ToSchool") t.name else drop.description ?: drop.type, if (dir == "ToSchool") "School" else drop.type,
                runs.values.firstOrNull { it.studentId == s.id }?.vehicle ?: "Bus", if (absent) "Absent" else "DroppedOff")
        }
    }

    private fun generateNotifications(seed: JsonElement, now: Instant, today: LocalDate) {
        val days = seed.at("history").at("notificationDays").l ?: 4
        for (r in history.filter { ChronoUnit.DAYS.between(it.date, today) <= days }) {
            val s = students[r.studentId]!!
            r.boarded?.let { notifications += text("student_boarded", s, it, r.id).apply { readAt = it } }
            r.exited?.let { notifications += text("student_exited", s, it, r.id).apply { readAt = it } }
        }
        for (n in seed.at("notifications").arr) {
            val at = now.minusSeconds(60 * (n.at("minutesAgo").l ?: 0))
            notifications += Notification(n.at("type").s!!, n.at("title").s!!, n.at("body").s!!, at, n.at("transportRunId").s, n.at("studentIds").arr.map { it.s!! },
                n.at("delayMinutes").l?.toInt(), n.at("reason").s, if (n.at("isRead").b == true) at.plusSeconds(60) else null)
        }
        notifications.sortBy { it.createdAt }
        notifications.forEachIndexed { i, n -> n.id = "n-${i + 1}" }
    }

    private var templates: JsonElement? = null
    private fun text(type: String, s: Student, at: Instant, runId: String): Notification {
        val t = templates.at(type)
        val first = s.fullName.substringBefore(' ')
        return Notification(type, t.at("title").s ?: type, (t.at("body").s ?: "").replace("{name}", first), at, runId, listOf(s.id))
    }

    // ---------- test knobs ----------

    /** Puts a live run at progress [p] (0..1) from now on; status changes are reported at once. */
    @Synchronized
    fun setProgress(runId: String, p: Double) {
        runs[runId]!!.apply { baseProgress = p; baseTime = now() }
        detectTransitions()
    }

    @Synchronized fun setRequiredUpdate(latestBuildNumber: Int = 2) { version = VersionConfig(true, "2.0.0", latestBuildNumber, latestBuildNumber, true, "A required update is available.", version.storeUrl) }
    @Synchronized fun setOptionalUpdate(latestBuildNumber: Int = 2) { version = VersionConfig(true, "1.1.0", latestBuildNumber, 1, false, "A new version is available.", version.storeUrl) }
    @Synchronized fun expireAccessTokens() = access.values.forEach { it.expires = now().minusSeconds(1) }
    @Synchronized fun revokeRefreshTokens() { refresh.clear(); access.clear() }

    // ---------- simulation ----------

    /** Compares each run's status with the last one seen; records boarding/exit notifications; returns changed student ids. */
    @Synchronized
    fun detectTransitions(): List<String> {
        val now = now()
        val changed = runs.values.mapNotNull { r ->
            val st = r.status(r.progress(now, runSpeed))
            if (st == r.lastStatus) return@mapNotNull null
            r.lastStatus = st
            val s = students[r.studentId]!!
            if (st == "OnBoard") notifications += text("student_boarded", s, now, r.id).apply { id = nextId("n") }
            if (st == "DroppedOff") notifications += text("student_exited", s, now, r.id).apply { id = nextId("n") }
            r.studentId
        }
        if (changed.isNotEmpty()) onStatusChanged(changed)
        return changed
    }

    /** LocationUpdated payload for the student's run while it is under way, else null. */
    @Synchronized
    fun location(studentId: String): JsonObject? {
        val r = runs.values.firstOrNull { it.studentId == studentId } ?: return null
        val p = r.progress(now(), runSpeed)
        if (p >= 1.0) return null
        val pos = r.position(p)
        return obj("transportRunId" to r.id, "latitude" to pos[0], "longitude" to pos[1], "recordedAtUtc" to now(), "accuracyMeters" to 8.0,
            "speedMetersPerSecond" to if (runSpeed > 0) r.length / r.durationSeconds else 0.0, "headingDegrees" to pos[2])
    }

    fun liveView(r: Run): PastRun {
        val p = r.progress(now(), runSpeed)
        val t = tenants[students[r.studentId]!!.tenantId]!!
        val drop = profiles[r.studentId]!!.points.first { it.serves("DropOff") }
        val exited = p >= r.exitFraction
        return PastRun(r.studentId, r.id, today(), r.direction, r.timeAt(0.0, runSpeed), if (p >= r.boardFraction) r.timeAt(r.boardFraction, runSpeed) else null,
            if (exited) r.timeAt(r.exitFraction, runSpeed) else null, if (exited) r.position(r.exitFraction) else null,
            if (r.direction == "ToSchool") doubleArrayOf(t.lat, t.lng) else doubleArrayOf(drop.lat, drop.lng),
            if (r.direction == "ToSchool") t.name else drop.description ?: drop.type, if (r.direction == "ToSchool") "School" else drop.type,
            r.vehicle, r.status(p), if (p >= 1.0) "Completed" else "InProgress")
    }

    fun absenceFor(studentId: String, date: String, direction: String?) =
        notices.firstOrNull { it.studentId == studentId && it.serviceDate == date && (if (direction == null) it.status == "Active" else it.covers(direction)) }?.absence()

    fun snapshot(s: Student): JsonObject? {
        val absence = absenceFor(s.id, today().toString(), null)
        val r = runs.values.firstOrNull { it.studentId == s.id } ?: return absence?.let { obj("transportAbsence" to it) }
        val v = liveView(r)
        val p = r.progress(now(), runSpeed)
        val pos = r.position(p)
        val t = tenants[s.tenantId]!!
        val profile = profiles[s.id]!!
        val point = profile.points.firstOrNull { it.serves(if (r.direction == "ToSchool") "Pickup" else "DropOff") }
        return obj(
            "transportRunId" to r.id, "direction" to r.direction, "phase" to v.runStatus, "studentStatus" to v.state, "vehicleName" to r.vehicle,
            "startedAtUtc" to v.start, "lastEventAtUtc" to (v.exited ?: v.boarded ?: v.start), "displayName" to r.routeName, "isExceptional" to r.isExceptional,
            "latestLocation" to obj("latitude" to pos[0], "longitude" to pos[1], "updatedAtUtc" to minOf(now(), r.timeAt(p, runSpeed)), "accuracyMeters" to 8.0),
            "roadGeometry" to obj("status" to "Ready", "encoding" to "GoogleEncodedPolyline", "polylineSegments" to listOf(r.polyline),
                "distanceMeters" to Math.round(r.length).toDouble(), "durationSeconds" to r.durationSeconds, "stopRevision" to profile.revision, "updatedAtUtc" to v.start),
            "routeStops" to r.stops.mapIndexed { i, st -> obj("id" to st.id, "sequence" to i + 1, "latitude" to st.lat, "longitude" to st.lng, "displayName" to st.name, "type" to st.type) },
            "schoolStop" to obj("kind" to "School", "label" to (t.label ?: t.name), "type" to "School", "latitude" to t.lat, "longitude" to t.lng),
            "studentStop" to point?.let { obj("kind" to "StudentServicePoint", "label" to (it.description ?: it.type), "type" to it.type, "latitude" to it.lat, "longitude" to it.lng) },
            "transportAbsence" to absence,
        )
    }

    fun studentJson(s: Student) = obj(
        "id" to s.id, "fullName" to s.fullName, "studentNumber" to s.number, "grade" to s.grade, "section" to s.section,
        "tenantId" to s.tenantId, "schoolName" to tenants[s.tenantId]?.name, "transport" to snapshot(s),
    )

    // ---------- tokens ----------

    fun issue(kind: String, tenantId: String?): JsonObject {
        val rt = "rt-" + UUID.randomUUID()
        refresh[rt] = Tok(kind, tenantId, now().plusSeconds(refreshTokenSeconds))
        return accessFor(rt)
    }

    fun accessFor(rt: String): JsonObject {
        val r = refresh[rt]!!
        val at = "at-" + UUID.randomUUID()
        val exp = now().plusSeconds(accessTokenSeconds)
        access[at] = Tok(r.kind, r.tenantId, exp, rt)
        val tenant = r.kind == "tenant"
        return obj("accessToken" to at, "accessTokenExpiresAtUtc" to exp, "refreshToken" to rt, "refreshTokenExpiresAtUtc" to r.expires,
            "userAccountId" to guardian.userAccountId, "tenantId" to r.tenantId,
            "roles" to if (tenant) listOf("Guardian") else null, "permissions" to if (tenant) listOf("guardian.students.access") else null)
    }

    /** kind: 0 none, 1 account token, 2 tenant token. */
    fun auth(header: String?, kind: Int): Tok? {
        if (kind == 0) return null
        val token = header?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
        return checkToken(token, if (kind == 1) "account" else "tenant")
    }

    fun checkToken(token: String?, kind: String): Tok {
        val tok = token?.let { access[it] } ?: throw ApiError(401, "Missing or unknown access token.", "Authentication.InvalidToken")
        if (!tok.expires.isAfter(now())) throw ApiError(401, "The access token has expired.", "Authentication.TokenExpired")
        if (tok.kind != kind) throw ApiError(401, "This token cannot be used for this request.", "Authentication.InvalidToken")
        return tok
    }

    fun student(tok: Tok, id: String) = students[id]?.takeIf { it.tenantId == tok.tenantId }
        ?: throw ApiError(404, "Student not found.", "Student.NotFound")

    // ---------- absence notices ----------

    fun upsertAbsence(sid: String, date: String, op: String?, scope: String?, reason: String?, expected: Long?): Notice {
        op?.let { appliedOperations[it] }?.let { id -> return notices.first { it.id == id } }
        val d = runCatching { LocalDate.parse(date) }.getOrNull() ?: throw ApiError(400, "Invalid service date.", "TransportAbsence.InvalidDate")
        if (d < today()) throw ApiError(400, "The service date is in the past.", "TransportAbsence.PastDate")
        if (d > today().plusDays(365)) throw ApiError(400, "The service date is too far ahead.", "TransportAbsence.DateTooFar")
        if ((reason?.length ?: 0) > 500) throw ApiError(400, "The reason is too long.", "TransportAbsence.ReasonTooLong")
        if (scope !in SCOPES) throw ApiError(400, "Unknown scope.", "TransportAbsence.InvalidScope")
        val n = notices.firstOrNull { it.studentId == sid && it.serviceDate == date }
        if (expected != null && expected != (n?.version ?: 0L)) throw conflict()
        val now = now()
        val result = n?.apply { this.scope = scope!!; this.reason = reason; status = "Active"; cancelledAt = null; lastChangedAt = now; version++ }
            ?: Notice(nextId("abs"), sid, date, scope!!, "Active", reason, now, now).also { notices += it }
        op?.let { appliedOperations[it] = result.id }
        onStatusChanged(listOf(sid))
        return result
    }

    fun cancelAbsence(sid: String, date: String, op: String?, expected: Long?): Notice {
        op?.let { appliedOperations[it] }?.let { id -> return notices.first { it.id == id } }
        val n = notices.firstOrNull { it.studentId == sid && it.serviceDate == date } ?: throw ApiError(404, "No absence notice for this date.", "TransportAbsence.NotFound")
        if (expected != null && expected != n.version) throw conflict()
        if (n.status != "Cancelled") n.apply { status = "Cancelled"; cancelledAt = now(); lastChangedAt = now(); version++ }
        op?.let { appliedOperations[it] = n.id }
        onStatusChanged(listOf(sid))
        return n
    }

    private fun conflict() = ApiError(409, "The absence notice was changed elsewhere. Reload and try again.", "TransportAbsence.VersionConflict")

    // ---------- service points ----------

    fun profile(sid: String) = profiles.getOrPut(sid) { Profile(0, mutableListOf()) }

    fun selectSharedStop(s: Student, usage: String, stopId: String) {
        if (usage !in USAGES) throw ApiError(400, "Unknown usage.", "SharedStop.InvalidUsage")
        val stop = sharedStops.firstOrNull { it.id == stopId && it.tenantId == s.tenantId && usage in it.usages }
            ?: throw ApiError(404, "Shared stop not found.", "SharedStop.NotFound")
        val pr = profile(s.id)
        val now = now()
        pr.points.filter { it.isCurrent && (it.usage == usage || it.usage !in USAGES) }.forEach { p ->
            when {
                p.usage !in USAGES -> p.usage = USAGES.first { it != usage }
                p.type == "SharedStop" -> pr.points.remove(p)
                else -> p.isCurrent = false
            }
            p.updatedAt = now
        }
        pr.points += Point(nextId("sp"), "SharedStop", usage, "Guardian", stop.lat, stop.lng, stop.name, now, now, sharedStopId = stop.id)
        pr.revision++
    }

    fun updatePoint(s: Student, pointId: String, body: JsonObject): JsonObject {
        val pr = profile(s.id)
        if (body.at("expectedRevision").l != pr.revision)
            throw ApiError(409, "The service points were changed elsewhere.", "StudentServicePoint.RevisionConflict")
        val p = pr.points.firstOrNull { it.id == pointId } ?: throw ApiError(404, "Service point not found.", "StudentServicePoint.NotFound")
        val lat = body.at("latitude").d; val lng = body.at("longitude").d
        if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) throw ApiError(400, "Invalid coordinates.", "StudentServicePoint.InvalidLocation")
        p.apply {
            type = body.at("type").s ?: type; usage = body.at("usage").s ?: usage; this.lat = lat; this.lng = lng
            description = body.at("description").s; source = "Guardian"; updatedAt = now(); isCurrent = true; sharedStopId = null
        }
        pr.points.removeIf { it !== p && it.isCurrent && it.usage == p.usage && it.type == "SharedStop" }
        pr.revision++
        return obj("servicePointId" to p.id, "status" to p.status, "source" to p.source, "createdAtUtc" to p.createdAt, "pointRevision" to pr.revision,
            "servicePoint" to p.json(), "supersededServicePointIds" to emptyList<String>(), "affectedRouteCount" to 1, "reopenedApprovedRouteCount" to 0)
    }

    init { load() }

    companion object {
        fun readSeed(): String {
            System.getProperty("familyapp.seed")?.let { return File(it).readText() }
            var dir: File? = File("").absoluteFile
            while (dir != null) {
                File(dir, "stubs/data/seed.json").takeIf { it.isFile }?.let { return it.readText() }
                dir = dir.parentFile
            }
            return State::class.java.getResource("/seed.json")?.readText() ?: error("stubs/data/seed.json not found")
        }
    }
}
