/*
 * Keeps guardian-app data as JSON strings in a key-value store so screens can show the last
 * fetched copy while offline. Each save method pairs with a read method that must build the
 * identical key; most values are wrapped in CachedValue together with the save time, while the
 * absence queue is stored bare. Keys are tenant-scoped, and run and home history are additionally
 * account-scoped so they can be cleared per account. Reads never throw on bad data: a missing or
 * undecodable entry reads as null, or as an empty list for the queue.
 */
package com.eldabex.familyapp.data.cache

import com.eldabex.familyapp.data.models.GuardianNotificationPreferences
import com.eldabex.familyapp.data.models.GuardianServicePointProfile
import com.eldabex.familyapp.data.models.GuardianSharedTransportStop
import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.models.StudentNotificationPreferences
import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.data.models.StudentTransportAbsenceNotice
import com.eldabex.familyapp.data.models.StudentTransportRunHistoryItem
import com.eldabex.familyapp.data.models.StudentTransportRunHistoryPage
import com.eldabex.familyapp.data.models.TransportAbsenceOfflineEvent

import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The storage defaults to platformGuardianCache(), and any other CacheContract can be passed in
 * instead; all reads, writes and removals go through it.
 */
class GuardianOfflineCache(private val storage: CacheContract = platformGuardianCache()) {
    /**
     * With ignoreUnknownKeys, stored JSON that has fields the current models lack still decodes
     * instead of falling back to null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The timestamp written here is the only saved-at record for the student list; the whole list
     * is serialized under one key.
     */
    suspend fun saveStudents(tenantId: String?, list: List<StudentSummary>) = storage.write(key(tenantId, "students"), json.encodeToString(CachedValue.serializer(ListSerializer(StudentSummary.serializer())), CachedValue(list, now())))
    /**
     * runCatching turns a decode failure into null, so a corrupt entry is indistinguishable from
     * no entry.
     */
    suspend fun students(tenantId: String?): CachedValue<List<StudentSummary>>? = storage.read(key(tenantId, "students"))?.let { raw -> runCatching { json.decodeFromString(CachedValue.serializer(ListSerializer(StudentSummary.serializer())), raw) }.getOrNull() }

    /**
     * The key uses details.id, so student() finds this entry only when called with that same id.
     */
    suspend fun saveStudent(tenantId: String?, details: StudentDetails) = storage.write(key(tenantId, "student/${details.id}"), json.encodeToString(CachedValue.serializer(StudentDetails.serializer()), CachedValue(details, now())))
    /**
     * A null studentId is interpolated as the text "null", giving "student/null", which matches no
     * entry written by saveStudent.
     */
    suspend fun student(tenantId: String?, studentId: String?): CachedValue<StudentDetails>? = storage.read(key(tenantId, "student/$studentId"))?.let { raw -> runCatching { json.decodeFromString(CachedValue.serializer(StudentDetails.serializer()), raw) }.getOrNull() }

    suspend fun saveServicePoints(tenantId: String?, studentId: String?, points: GuardianServicePointProfile) = storage.write(key(tenantId, "points/$studentId"), json.encodeToString(CachedValue.serializer(GuardianServicePointProfile.serializer()), CachedValue(points, now())))
    suspend fun servicePoints(tenantId: String?, studentId: String?): CachedValue<GuardianServicePointProfile>? = storage.read(key(tenantId, "points/$studentId"))?.let { raw -> runCatching { json.decodeFromString(CachedValue.serializer(GuardianServicePointProfile.serializer()), raw) }.getOrNull() }

    /**
     * The key includes usage, so each usage value for the same student has its own entry; null
     * usage becomes the literal "null" segment.
     */
    suspend fun saveSharedStops(tenantId: String?, studentId: String?, usage: String?, stops: List<GuardianSharedTransportStop>) = storage.write(key(tenantId, "shared-stops/$studentId/$usage"), json.encodeToString(CachedValue.serializer(ListSerializer(GuardianSharedTransportStop.serializer())), CachedValue(stops, now())))
    suspend fun sharedStops(tenantId: String?, studentId: String?, usage: String?): CachedValue<List<GuardianSharedTransportStop>>? = storage.read(key(tenantId, "shared-stops/$studentId/$usage"))?.let { raw -> runCatching { json.decodeFromString(CachedValue.serializer(ListSerializer(GuardianSharedTransportStop.serializer())), raw) }.getOrNull() }

    suspend fun saveNotificationPreferences(tenantId: String?, preferences: GuardianNotificationPreferences) = storage.write(key(tenantId, "notification-preferences"), json.encodeToString(CachedValue.serializer(GuardianNotificationPreferences.serializer()), CachedValue(preferences, now())))
    suspend fun notificationPreferences(tenantId: String?): CachedValue<GuardianNotificationPreferences>? = storage.read(key(tenantId, "notification-preferences"))?.let { raw -> runCatching { json.decodeFromString(CachedValue.serializer(GuardianNotificationPreferences.serializer()), raw) }.getOrNull() }

    /**
     * Stored under "students/<id>/notification-preferences", separate from the guardian-wide
     * preferences key saved by saveNotificationPreferences.
     */
    suspend fun saveStudentNotificationPreferences(tenantId: String?, studentId: String?, preferences: StudentNotificationPreferences) = storage.write(key(tenantId, "students/$studentId/notification-preferences"), json.encodeToString(CachedValue.serializer(StudentNotificationPreferences.serializer()), CachedValue(preferences, now())))
    suspend fun studentNotificationPreferences(tenantId: String?, studentId: String?): CachedValue<StudentNotificationPreferences>? = storage.read(key(tenantId, "students/$studentId/notification-preferences"))?.let { raw -> runCatching { json.decodeFromString(CachedValue.serializer(StudentNotificationPreferences.serializer()), raw) }.getOrNull() }

    /**
     * Account-scoped key, so clearAccount removes this page while tenant-level entries stay.
     */
    suspend fun saveTransportRunHistory(tenantId: String?, accountId: String?, studentId: String?, page: StudentTransportRunHistoryPage) =
        storage.write(
            accountKey(tenantId, accountId, "runs-v2/10/${studentId}"),
            json.encodeToString(
                CachedValue.serializer(StudentTransportRunHistoryPage.serializer()),
                CachedValue(page, now()),
            ),
        )

    /**
     * The resource string must match saveTransportRunHistory character for character, including
     * the fixed "runs-v2/10/" segment, or the saved page is never found.
     */
    suspend fun transportRunHistory(tenantId: String?, accountId: String?, studentId: String?): CachedValue<StudentTransportRunHistoryPage>? =
        storage.read(accountKey(tenantId, accountId, "runs-v2/10/${studentId}"))?.let { raw ->
            runCatching {
                json.decodeFromString(CachedValue.serializer(StudentTransportRunHistoryPage.serializer()), raw)
            }.getOrNull()
        }

    /**
     * Also account-scoped; the key differs from run history only in its "home-history/" resource
     * segment.
     */
    suspend fun saveHomeHistory(tenantId: String?, accountId: String?, studentId: String?, items: List<StudentTransportRunHistoryItem>) =
        storage.write(
            accountKey(tenantId, accountId, "home-history/${studentId}"),
            json.encodeToString(
                CachedValue.serializer(ListSerializer(StudentTransportRunHistoryItem.serializer())),
                CachedValue(items, now()),
            ),
        )

    suspend fun homeHistory(tenantId: String?, accountId: String?, studentId: String?): CachedValue<List<StudentTransportRunHistoryItem>>? =
        storage.read(accountKey(tenantId, accountId, "home-history/${studentId}"))?.let { raw ->
            runCatching {
                json.decodeFromString(CachedValue.serializer(ListSerializer(StudentTransportRunHistoryItem.serializer())), raw)
            }.getOrNull()
        }

    /**
     * Tenant-scoped rather than account-scoped, so clearAccount leaves these notices in place.
     */
    suspend fun saveTransportAbsenceNotices(tenantId: String?, studentId: String?, notices: List<StudentTransportAbsenceNotice>) =
        storage.write(
            key(tenantId, "transport-absence/$studentId"),
            json.encodeToString(
                CachedValue.serializer(ListSerializer(StudentTransportAbsenceNotice.serializer())),
                CachedValue(notices, now()),
            ),
        )

    suspend fun transportAbsenceNotices(tenantId: String?, studentId: String?): CachedValue<List<StudentTransportAbsenceNotice>>? =
        storage.read(key(tenantId, "transport-absence/$studentId"))?.let { raw ->
            runCatching {
                json.decodeFromString(CachedValue.serializer(ListSerializer(StudentTransportAbsenceNotice.serializer())), raw)
            }.getOrNull()
        }

    /**
     * Written without a CachedValue wrapper, so no save time is kept; the given list is encoded as
     * a whole under one key.
     */
    suspend fun saveTransportAbsenceQueue(tenantId: String?, events: List<TransportAbsenceOfflineEvent>) =
        storage.write(
            key(tenantId, "transport-absence-queue"),
            json.encodeToString(ListSerializer(TransportAbsenceOfflineEvent.serializer()), events),
        )

    /**
     * Returns emptyList() both when nothing is stored and when decoding fails, so callers cannot
     * tell the two apart.
     */
    suspend fun transportAbsenceQueue(tenantId: String?): List<TransportAbsenceOfflineEvent> =
        storage.read(key(tenantId, "transport-absence-queue"))?.let { raw ->
            runCatching {
                json.decodeFromString(ListSerializer(TransportAbsenceOfflineEvent.serializer()), raw)
            }.getOrNull()
        } ?: emptyList()

    /**
     * An empty resource gives the prefix "guardian-cache/<tenant>/account/<account>/", matching
     * every key built by accountKey for that pair.
     */
    suspend fun clearAccount(tenantId: String?, accountId: String?) = storage.removeByPrefix(accountKey(tenantId, accountId, ""))
    /**
     * The trailing slash keeps tenant "t1" from matching keys of tenant "t10"; the prefix also
     * covers that tenant's account keys.
     */
    suspend fun clearTenant(tenantId: String?) = storage.removeByPrefix("guardian-cache/${tenantId.orEmpty()}/")
    /**
     * Passes the prefix shared by every key this class builds, for all tenants and accounts.
     */
    suspend fun clearAll() = storage.removeByPrefix("guardian-cache/")

    /**
     * A null tenantId becomes an empty segment: key(null, "students") is
     * "guardian-cache//students", while key("t1", "students") is "guardian-cache/t1/students".
     */
    private fun key(tenantId: String?, resource: String) = "guardian-cache/${tenantId.orEmpty()}/$resource"
    /**
     * Example: accountKey("t1", "a9", "home-history/s3") is
     * "guardian-cache/t1/account/a9/home-history/s3".
     */
    private fun accountKey(tenantId: String?, accountId: String?, resource: String) =
        "guardian-cache/${tenantId.orEmpty()}/account/${accountId.orEmpty()}/$resource"

    /**
     * Instant.toString gives an ISO-8601 UTC text, which is what each CachedValue stores as its
     * time.
     */
    private fun now() = Clock.System.now().toString()
}
