/*
 * Keeps one hub connection per tenant open for the signed-in guardian's students while the app is
 * in the foreground, and signals StudentJourneyInvalidation from callbacks passed to that
 * connection. An observer reconciles on every session revision or authentication state emission,
 * cancelling all watches first when the revision changes. Reconciling groups students by tenant,
 * cancels watches whose student set no longer matches, and launches a retrying loop for each
 * tenant that lacks an active job. The watches map is shared by the observer, setForeground and
 * close.
 */
package com.eldabex.familyapp.data.tracking

import com.eldabex.familyapp.data.session.GuardianAuthenticationState
import com.eldabex.familyapp.data.session.GuardianSessionManager
import com.eldabex.familyapp.notifications.StudentJourneyInvalidation
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class GuardianStudentLifecycleClient(
    client: HttpClient,
    private val session: GuardianSessionManager,
    baseUrl: String,
    private val scope: CoroutineScope
) {
    private val hub = GuardianHubConnection(client, baseUrl)
    private val watches = mutableMapOf<String, Watch>()
    private var foreground = true
    // A new session revision drops every running watch before reconciling again.
    private val observer: Job = scope.launch {
        // -1 marks "no revision seen yet", so the first emission reconciles without stopping
        // anything.
        var revision = -1L
        combine(session.sessionRevision, session.authenticationState) { newRevision, state -> newRevision to state }
            .collectLatest { (newRevision, _) ->
                if (revision >= 0 && newRevision != revision) stopWatches()
                revision = newRevision
                reconcile()
            }
    }

    fun setForeground(active: Boolean) {
        foreground = active
        if (!active) stopWatches()
        else scope.launch { reconcile() }
    }

    private suspend fun reconcile() {
        if (!foreground || session.authenticationState.value in setOf(GuardianAuthenticationState.LoggedOut, GuardianAuthenticationState.DefinitivelyExpired)) {
            stopWatches(); return
        }
        // Students without a tenant can't be watched and are dropped before grouping.
        val summaries = session.students().filter { !it.tenantId.isNullOrBlank() }
        val desired = summaries.groupBy { requireNotNull(it.tenantId) }.mapValues { (_, students) -> students.map { it.id }.toSet() }
        // students() suspends, so a move to the background during that call must not start new
        // watches.
        if (!foreground) return
        // A tenant missing from desired compares null with its set and is cancelled; a watch for
        // {s1} when desired is {s1, s2} is also cancelled, then relaunched below.
        watches.keys.toList().forEach { tenantId -> if (watches[tenantId]?.students != desired[tenantId]) watches.remove(tenantId)?.job?.cancel() }
        desired.forEach { (tenantId, children) ->
            if (children.isEmpty() || watches[tenantId]?.job?.isActive == true) return@forEach
            val job = scope.launch {
                // Reconnects after every run; subscription failures wait longer before retrying.
                while (isActive) {
                    // Reset on each pass, so after a normal return or ordinary failure the loop
                    // waits 2.5 s.
                    var retryDelay = 2_500L
                    try {
                        val token = session.tenantAccessToken(tenantId)
                        hub.run(
                            token,
                            children.sorted().map { GuardianHubSubscription("SubscribeToStudentLifecycle", it) },
                            { StudentJourneyInvalidation.changed() },
                            { event ->
                                if (isStudentLifecycleEvent(event, children)) StudentJourneyInvalidation.changed()
                            }
                        )
                    } catch (error: Exception) {
                        // Rethrows when this job was cancelled, so cancellation isn't treated as a
                        // retryable failure.
                        currentCoroutineContext().ensureActive()
                        // Subscription failures back off to 60 s instead.
                        if (error is GuardianHubSubscriptionException) retryDelay = 60_000L
                    }
                    delay(retryDelay)
                }
            }
            watches[tenantId] = Watch(children, job)
        }
    }

    private fun stopWatches() {
        watches.values.forEach { it.job.cancel() }
        watches.clear()
    }

    fun close() {
        observer.cancel()
        stopWatches()
    }

    private data class Watch(val students: Set<String>, val job: Job)
}

/**
 * True only for a "RunStatusChanged" frame whose first argument is an object carrying a studentId
 * in the set; a missing target, empty arguments or a null studentId give false.
 */
fun isStudentLifecycleEvent(frame: JsonObject, authorizedStudents: Set<String>): Boolean {
    if (frame["target"]?.jsonPrimitive?.contentOrNull != "RunStatusChanged") return false
    val event = (frame["arguments"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return false
    val studentId = event["studentId"]?.jsonPrimitive?.contentOrNull
    return studentId in authorizedStudents
}
