// Stands in for: the Guardian backend's stored records (schools, students, service points, runs, notices, notifications, devices, tokens).
package stubs.server

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

val USAGES = listOf("Pickup", "DropOff")
val SCOPES = listOf("ToSchool", "FromSchool", "WholeDay")

class Guardian(val userAccountId: String, val countryCode: String, val phone: String, var password: String, val displayName: String) {
    var deletedAt: Instant? = null
}

class Tenant(val id: String, val name: String, val lat: Double, val lng: Double, val label: String?)

class Student(
    val id: String, val fullName: String, val number: String?, val grade: String?, val section: String?,
    val tenantId: String, var busApproach: Boolean,
)

class Point(
    val id: String, var type: String, var usage: String, var source: String, var lat: Double, var lng: Double,
    var description: String?, val createdAt: Instant, var updatedAt: Instant, var isCurrent: Boolean = true,
    var sharedStopId: String? = null, var status: String = "Confirmed",
) {
    fun serves(u: String) = isCurrent && (usage == u || usage !in USAGES)
    fun json() = obj(
        "id" to id, "type" to type, "usage" to usage, "source" to source, "status" to status, "latitude" to lat,
        "longitude" to lng, "description" to description, "createdAtUtc" to createdAt, "updatedAtUtc" to updatedAt,
        "isCurrent" to isCurrent,
    )
}

class Profile(var revision: Long, val points: MutableList<Point>)

class SharedStop(val id: String, val tenantId: String, val name: String, val description: String?, val lat: Double, val lng: Double, val usages: List<String>)

class Notice(
    val id: String, val studentId: String, val serviceDate: String, var scope: String, var status: String, var reason: String?,
    val submittedAt: Instant, var lastChangedAt: Instant, var cancelledAt: Instant? = null, var version: Long = 1,
) {
    fun covers(direction: String) = status == "Active" && (scope == "WholeDay" || scope == direction)
    fun absence() = obj("scope" to scope, "reason" to reason, "submittedAtUtc" to submittedAt, "lastChangedAtUtc" to lastChangedAt, "version" to version)
    fun json() = obj(
        "id" to id, "studentId" to studentId, "serviceDate" to serviceDate, "scope" to scope, "status" to status, "reason" to reason,
        "submittedAtUtc" to submittedAt, "lastChangedAtUtc" to lastChangedAt, "cancelledAtUtc" to cancelledAt, "version" to version,
    )
}

class Notification(
    val type: String, val title: String, val body: String, val createdAt: Instant, val runId: String?, val studentIds: List<String>,
    val delayMinutes: Int? = null, val reason: String? = null, var readAt: Instant? = null, var id: String = "",
) {
    fun json() = obj(
        "id" to id, "type" to type, "title" to title, "body" to body, "createdAtUtc" to createdAt, "transportRunId" to runId,
        "studentIds" to studentIds, "delayMinutes" to delayMinutes, "reason" to reason, "readAtUtc" to readAt, "isRead" to (readAt != null),
    )
}

class Device(val id: String, val installationId: String, var token: String, var platform: String, var application: String, var isActive: Boolean = true)

/** An access or refresh token: kind "account" or "tenant"; [refresh] links an access token to its refresh token. */
class Tok(val kind: String, val tenantId: String?, var expires: Instant, val refresh: String? = null)

class VersionConfig(
    var isConfigured: Boolean = false, var latestVersion: String? = null, var latestBuildNumber: Int = 1,
    var minimumSupportedBuildNumber: Int = 1, var updateRequired: Boolean = false, var message: String? = null, var storeUrl: String? = null,
)

class Stop(val id: String, val name: String, val lat: Double, val lng: Double, val type: String)

/** A finished (or, as a view of a live [Run], current) run of one student. */
class PastRun(
    val studentId: String, val id: String, val date: LocalDate, val direction: String, val start: Instant,
    val boarded: Instant?, val exited: Instant?, val exit: DoubleArray?, val planned: DoubleArray, val plannedName: String,
    val plannedType: String, val vehicle: String, val state: String, val runStatus: String = "Completed",
) {
    private fun loc(source: String, p: DoubleArray, at: Instant? = null, name: String? = null, type: String? = null, eventSource: String? = null) =
        obj("source" to source, "latitude" to p[0], "longitude" to p[1], "occurredAtUtc" to at, "accuracyMeters" to if (at != null) 12.0 else null,
            "eventSource" to eventSource, "name" to name, "type" to type)

    fun item(absence: Any?) = obj(
        "studentId" to studentId, "transportRunId" to id, "serviceDate" to date, "direction" to direction, "effectiveStartAtUtc" to start,
        "boardedAtUtc" to boarded, "exitedAtUtc" to exited, "state" to state, "runStatus" to runStatus, "transportAbsence" to absence,
    )

    fun details(absence: Any?): Map<String, Any?> {
        val target = loc(if (plannedType == "School") "School" else "ServicePoint", planned, name = plannedName, type = plannedType)
        val assessment = when {
            exited == null -> null
            exit == null -> obj("status" to "MissingLocation", "isException" to false, "thresholdMeters" to 150.0, "plannedTarget" to target)
            else -> {
                val dist = meters(exit, planned)
                val outside = dist > 150.0
                obj("status" to if (outside) "OutsidePlannedStop" else "WithinPlannedStop",
                    "exceptionCode" to if (outside) "DropOffOutsidePlannedStop" else null, "isException" to outside,
                    "distanceMeters" to (dist * 10).roundToLong() / 10.0, "thresholdMeters" to 150.0, "accuracyMeters" to 12.0,
                    "maximumAccuracyMeters" to 50.0, "plannedTarget" to target)
            }
        }
        return mapOf(
            "studentId" to studentId, "transportRunId" to id, "serviceDate" to date, "direction" to direction, "runStatus" to runStatus,
            "studentState" to state, "boardedAtUtc" to boarded, "exitedAtUtc" to exited, "vehicleName" to vehicle,
            "actualExitLocation" to exit?.let { loc("DeviceGps", it, exited, eventSource = "SupervisorApp") },
            "plannedDropOff" to target, "exitLocationAssessment" to assessment, "transportAbsence" to absence,
        )
    }
}

/**
 * Today's run of one student: the bus drives along [road] in [durationSeconds] of simulated time.
 * Progress 0..1 = baseProgress + elapsed * speed / duration (baseProgress may exceed 1: finished that long ago).
 * ToSchool: the student boards at [stopFraction] and leaves at the school (1.0); FromSchool: on board from 0, leaves at [stopFraction].
 */
class Run(
    val id: String, val studentId: String, val direction: String, val vehicle: String, val routeName: String,
    val road: List<DoubleArray>, val stops: List<Stop>, stopIndex: Int, val durationSeconds: Long,
    var baseProgress: Double, var baseTime: Instant, var isExceptional: Boolean,
) {
    val cum = DoubleArray(road.size).also { for (i in 1 until road.size) it[i] = it[i - 1] + meters(road[i - 1], road[i]) }
    val length get() = cum.last()
    val stopFraction = cum[stopIndex] / length
    val boardFraction get() = if (direction == "ToSchool") stopFraction else 0.0
    val exitFraction get() = if (direction == "ToSchool") 1.0 else stopFraction
    val polyline = encodePolyline(road)
    var lastStatus: String? = null

    fun raw(now: Instant, speed: Double) = baseProgress + Duration.between(baseTime, now).toMillis() / 1000.0 * speed / durationSeconds
    fun progress(now: Instant, speed: Double) = raw(now, speed).coerceIn(0.0, 1.0)
    fun rebase(now: Instant, speed: Double) { baseProgress = raw(now, speed); baseTime = now }
    fun timeAt(f: Double, speed: Double): Instant =
        baseTime.plusMillis(((f - baseProgress) * durationSeconds / (if (speed > 0) speed else 1.0) * 1000).toLong())
    fun status(p: Double) = when {
        p < boardFraction -> "WaitingForPickup"
        p < exitFraction -> "OnBoard"
        else -> "DroppedOff"
    }

    /** [latitude, longitude, heading degrees] at progress [p], interpolated along the road by distance. */
    fun position(p: Double): DoubleArray {
        val d = p * length
        var i = 0
        while (i < road.size - 2 && cum[i + 1] < d) i++
        val seg = cum[i + 1] - cum[i]
        val t = if (seg > 0) ((d - cum[i]) / seg).coerceIn(0.0, 1.0) else 0.0
        val a = road[i]; val b = road[i + 1]
        val heading = (Math.toDegrees(atan2(b[1] - a[1], (b[0] - a[0]) / cos(Math.toRadians(a[0])))) + 360) % 360
        return doubleArrayOf(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, heading)
    }
}

/** Great-circle distance in metres between [lat, lng] pairs. */
fun meters(a: DoubleArray, b: DoubleArray): Double {
    val r = 6371000.0
    val dLat = Math.toRadians(b[0] - a[0]); val dLng = Math.toRadians(b[1] - a[1])
    val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(a[0])) * cos(Math.toRadians(b[0])) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * r * atan2(sqrt(h), sqrt(1 - h))
}

/** Google encoded polyline (precision 1e5). */
fun encodePolyline(points: List<DoubleArray>): String {
    val sb = StringBuilder()
    var pLat = 0L; var pLng = 0L
    fun enc(v: Long) {
        var x = if (v < 0) (v shl 1).inv() else v shl 1
        while (x >= 0x20) { sb.append(((0x20L or (x and 0x1f)) + 63).toInt().toChar()); x = x shr 5 }
        sb.append((x + 63).toInt().toChar())
    }
    for (p in points) {
        val lat = Math.round(p[0] * 1e5); val lng = Math.round(p[1] * 1e5)
        enc(lat - pLat); enc(lng - pLng); pLat = lat; pLng = lng
    }
    return sb.toString()
}
