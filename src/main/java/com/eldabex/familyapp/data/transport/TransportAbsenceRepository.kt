/*
 * Keeps a student's transport absence notices, sends changes to the guardian API and mirrors them
 * in the offline cache. Calls that reach the network first run flush, which replays queued offline
 * events in order before the new request. notices fetches a date window and replaces the cached
 * list. upsert and cancel go through send, which queues the change when an IOException occurs and
 * writes the result, sent or pending, into the cached list. Requests run inside
 * session.authorized, which supplies the string argument each API call receives.
 */
package com.eldabex.familyapp.data.transport

import com.eldabex.familyapp.data.api.ApiException
import com.eldabex.familyapp.data.api.GuardianRemoteDataSource
import com.eldabex.familyapp.data.cache.GuardianOfflineCache
import com.eldabex.familyapp.data.models.StudentTransportAbsenceNotice
import com.eldabex.familyapp.data.models.TransportAbsenceListResult
import com.eldabex.familyapp.data.models.TransportAbsenceMaxFutureDays
import com.eldabex.familyapp.data.models.TransportAbsenceOfflineEvent
import com.eldabex.familyapp.data.models.TransportAbsenceOfflinePayload
import com.eldabex.familyapp.data.models.TransportAbsenceScope
import com.eldabex.familyapp.data.models.TransportAbsenceStatus
import com.eldabex.familyapp.data.models.normalizeTransportAbsenceReason
import com.eldabex.familyapp.data.models.validateTransportAbsence
import com.eldabex.familyapp.data.session.GuardianSessionManager
import com.eldabex.familyapp.utils.newClientOperationId
import java.io.IOException
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Absence notices of a student. Changes made without a connection are queued in the offline
 * cache and returned with pendingSync; every later call first sends the queue.
 */
class TransportAbsenceRepository(
    private val session: GuardianSessionManager,
    private val api: GuardianRemoteDataSource,
    private val cache: GuardianOfflineCache,
) {
    /** Without a connection the cached list is returned with fromCache and savedAtUtc. */
    suspend fun notices(tenantId: String, studentId: String, forceRefresh: Boolean = false): TransportAbsenceListResult {
        // The cache is read first so it can be returned without any request, or kept as the
        // fallback if the network fails.
        val cached = cache.transportAbsenceNotices(tenantId, studentId)
        if (!forceRefresh && cached != null) return TransportAbsenceListResult(cached.value, true, cached.savedAtUtc)
        val today = today()
        return try {
            // Queued changes go out first, so the fetched list already includes them. A rejected
            // change only sets syncErrorCode, which is passed on in the result.
            val syncErrorCode = flush(tenantId)
            val notices = session.authorized(tenantId) {
                // The window runs from 30 days before today to TransportAbsenceMaxFutureDays after
                // it, counted in the device time zone. Cancelled notices are requested too.
                api.transportAbsenceNotices(
                    it,
                    studentId,
                    today.minus(DatePeriod(days = 30)).toString(),
                    today.plus(DatePeriod(days = TransportAbsenceMaxFutureDays)).toString(),
                    includeCancelled = true,
                )
            }
            // The fetched list replaces the whole cached list for this student.
            cache.saveTransportAbsenceNotices(tenantId, studentId, notices)
            TransportAbsenceListResult(notices, syncErrorCode = syncErrorCode)
        } catch (error: IOException) {
            // Only an IOException falls back, and only when a cached list exists; otherwise it
            // reaches the caller. An ApiException is not caught here.
            val stale = cached ?: throw error
            TransportAbsenceListResult(stale.value, fromCache = true, savedAtUtc = stale.savedAtUtc)
        }
    }

    /** Validates and normalises the reason before sending; a rule broken locally throws ApiException "TransportAbsence.<rule>". */
    suspend fun upsert(
        tenantId: String,
        studentId: String,
        serviceDate: String,
        scope: TransportAbsenceScope,
        reason: String?,
        expectedVersion: Long?,
    ): StudentTransportAbsenceNotice {
        // Validation runs before any send or queueing, so a change that breaks a rule is never
        // stored offline.
        validateTransportAbsence(serviceDate, reason, today())?.let {
            throw ApiException("تعذر حفظ اعتذار النقل", errorCode = "TransportAbsence.${it.name}")
        }
        val normalizedReason = normalizeTransportAbsenceReason(reason)
        // A fresh operation id for each call, used both for the API request and for the queued
        // event if the send fails.
        val operationId = newClientOperationId()
        val now = Clock.System.now().toString()
        // The notice returned if the request cannot go out: Active, with the current time in both
        // timestamps and version expectedVersion, or 0 when that is null.
        val pending = StudentTransportAbsenceNotice(
            operationId, studentId, serviceDate, scope, TransportAbsenceStatus.Active, normalizedReason, now, now, version = expectedVersion ?: 0L,
        )
        return send(tenantId, operationId, TransportAbsenceOfflinePayload("Upsert", studentId, serviceDate, scope, normalizedReason, expectedVersion), pending) {
            api.upsertTransportAbsenceNotice(it, studentId, serviceDate, operationId, scope, normalizedReason, expectedVersion)
        }
    }

    suspend fun cancel(tenantId: String, notice: StudentTransportAbsenceNotice): StudentTransportAbsenceNotice {
        val operationId = newClientOperationId()
        val now = Clock.System.now().toString()
        // The local result only changes the status and the timestamps. The version stays, so the
        // queued or sent request carries notice.version.
        val pending = notice.copy(status = TransportAbsenceStatus.Cancelled, lastChangedAtUtc = now, cancelledAtUtc = now)
        // A cancel payload carries no scope or reason, only the student, the date and the expected
        // version.
        return send(tenantId, operationId, TransportAbsenceOfflinePayload("Cancel", notice.studentId, notice.serviceDate, expectedVersion = notice.version), pending) {
            api.cancelTransportAbsenceNotice(it, notice.studentId, notice.serviceDate, operationId, notice.version)
        }
    }

    /** A network failure queues the change under the operation id and returns [pending] with pendingSync. */
    private suspend fun send(
        tenantId: String,
        operationId: String,
        payload: TransportAbsenceOfflinePayload,
        pending: StudentTransportAbsenceNotice,
        call: suspend (String) -> StudentTransportAbsenceNotice,
    ): StudentTransportAbsenceNotice {
        // flush runs inside the same try, so when the older queue cannot be sent, the new change
        // is queued behind it instead of going out ahead.
        val saved = try {
            flush(tenantId)
            session.authorized(tenantId, call)
        } catch (error: IOException) {
            val event = TransportAbsenceOfflineEvent(operationId, occurredAtUtc = pending.lastChangedAtUtc, payload = payload)
            // The stored queue is read again and the event appended at its end. flush replays
            // events in this list order.
            cache.saveTransportAbsenceQueue(tenantId, cache.transportAbsenceQueue(tenantId) + event)
            pending.copy(pendingSync = true)
        }
        // The cached list follows the change, so an offline list shows it.
        val cached = cache.transportAbsenceNotices(tenantId, saved.studentId)?.value.orEmpty()
        // One notice per serviceDate: any cached entry with the same date is replaced, and the
        // list is sorted by the serviceDate string.
        cache.saveTransportAbsenceNotices(tenantId, saved.studentId, (cached.filterNot { it.serviceDate == saved.serviceDate } + saved).sortedBy { it.serviceDate })
        return saved
    }

    /**
     * Sends the queued changes in order. A rejected change is dropped and its code returned; a
     * network failure keeps the rest queued and is thrown.
     */
    private suspend fun flush(tenantId: String): String? {
        var syncErrorCode: String? = null
        // The queue is read once at the start. Each event leaves the stored queue only after the
        // server accepted or rejected it, so an IOException keeps it and every later event queued
        // for the next call.
        for (event in cache.transportAbsenceQueue(tenantId)) {
            try {
                session.authorized(tenantId) { api.submitOfflineTransportAbsenceEvent(it, event) }
            } catch (error: ApiException) {
                // The last rejection that has a code wins; a rejection without a code keeps the
                // earlier one.
                syncErrorCode = error.errorCode ?: syncErrorCode
            }
            // Removal re-reads the stored queue and filters it by clientEventId, so events added
            // in the meantime are kept.
            cache.saveTransportAbsenceQueue(tenantId, cache.transportAbsenceQueue(tenantId).filterNot { it.clientEventId == event.clientEventId })
        }
        return syncErrorCode
    }

    /**
     * The date comes from the device clock in the device's default time zone, so the absence
     * window and the validation both follow the local day.
     */
    private fun today() = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
}

/** Arabic text for the absence error codes; null for any other code, so callers fall back. */
fun transportAbsenceErrorMessage(code: String): String? = when {
    // Codes are matched by suffix, so "TransportAbsence.PastDate" from local validation and a
    // server code with the same ending get the same text.
    code.endsWith("VersionConflict") -> "تم تعديل هذا الاعتذار من جهاز آخر. تم تحديث القائمة، راجعها ثم أعد المحاولة."
    code.endsWith("PastDate") -> "لا يمكن الاعتذار عن يوم مضى."
    code.endsWith("DateTooFar") -> "لا يمكن الاعتذار عن يوم يتجاوز سنة من اليوم."
    code.endsWith("ReasonTooLong") -> "سبب الاعتذار أطول من 500 حرف."
    else -> null
}
