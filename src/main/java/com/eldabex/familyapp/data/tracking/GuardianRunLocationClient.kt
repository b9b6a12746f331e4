/*
 * Maintains a live location subscription for one selected student, run and tenant over a hub
 * connection, and publishes the connection state and the newest run location as state flows.
 * subscribeToStudent records owners and calls restart, which cancels the previous connection job
 * and launches a reconnect loop. Each pass of that loop fetches a tenant token, runs the hub and
 * feeds the received frames through handleFrames into the location flow. A session collector
 * restarts the stream on each new session revision and unsubscribes on logout or definitive
 * expiry, while setForeground pauses and resumes the stream. A shared generation counter lets
 * every callback and frame from a superseded connection be discarded.
 */
package com.eldabex.familyapp.data.tracking

import com.eldabex.familyapp.data.session.GuardianAuthenticationState
import com.eldabex.familyapp.data.session.GuardianSessionManager
import com.eldabex.familyapp.notifications.StudentJourneyInvalidation
import com.eldabex.familyapp.settings.BuildConfiguration
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class GuardianRunLocationClient(
    private val httpClient: HttpClient,
    private val session: GuardianSessionManager,
    private val baseUrl: String = BuildConfiguration.current.apiBaseUrl,
    private val reconnectDelayMillis: Long = 2_500
) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others, and
     * Dispatchers.Main runs the session collector and the reconnect loop on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val hub = GuardianHubConnection(httpClient, baseUrl)

    private val lifecycle = GuardianStudentLifecycleClient(httpClient, session, baseUrl, scope)

    private val _state = MutableStateFlow(LiveConnectionState.IDLE)
    val state: StateFlow<LiveConnectionState> = _state

    private val _location = MutableStateFlow<LiveRunLocation?>(null)
    val location: StateFlow<LiveRunLocation?> = _location

    private var connectionJob: Job? = null

    /**
     * Incremented by restart, unsubscribe and going to the background; any work still holding an
     * older value is treated as stale.
     */
    private var generation: Long = 0
    private var selectedStudentId: String? = null
    private var selectedRunId: String? = null
    private var selectedTenantId: String? = null
    /**
     * Owners of the current subscription; unsubscribeStudent tears the stream down only when
     * release returns non-null.
     */
    private val owners = RunSubscriptionOwners()
    private var foreground = true

    init {
        // Restart the live stream whenever the session revision changes;
        // logout or definitive expiry drops the current subscription.
        scope.launch {
            // Starts at -1 so that the first emitted revision counts as new unless it is itself
            // -1.
            var lastRevision = -1L
            combine(session.sessionRevision, session.authenticationState) { revision, state ->
                revision to state
            }.collectLatest { (revision, authState) ->
                if (authState == GuardianAuthenticationState.LoggedOut ||
                    authState == GuardianAuthenticationState.DefinitivelyExpired
                ) {
                    unsubscribe()
                    return@collectLatest
                }
                // Changes in authentication state that keep the same revision do not restart the
                // stream.
                if (revision == lastRevision) return@collectLatest
                lastRevision = revision
                // The revision is already recorded, so with no selection a later emission of the
                // same revision will not trigger a restart.
                val studentId = selectedStudentId ?: return@collectLatest
                // In the background the revision is recorded without reconnecting;
                // setForeground(true) restarts with the kept selection.
                if (foreground) restart(studentId, selectedRunId, selectedTenantId)
            }
        }
    }

    fun setForeground(active: Boolean) {
        // Forwarded before the equality check, so the lifecycle client sees repeated calls as
        // well.
        lifecycle.setForeground(active)
        if (foreground == active) return
        foreground = active
        if (active) {
            selectedStudentId?.let { restart(it, selectedRunId, selectedTenantId) }
            StudentJourneyInvalidation.changed()
        } else {
            // Bumping the generation makes late callbacks from the cancelled job no-ops, while the
            // selection is kept so the stream can resume.
            generation += 1
            connectionJob?.cancel()
            connectionJob = null
            _state.value = if (_location.value == null) LiveConnectionState.IDLE else LiveConnectionState.LAST_KNOWN
        }
    }

    @JvmOverloads
    fun subscribeToStudent(studentId: String, transportRunId: String?, tenantId: String? = null) {
        // A blank student, run or tenant drops the call without changing any state.
        if (studentId.isBlank() || transportRunId.isNullOrBlank() || tenantId.isNullOrBlank()) return
        // With the same run and tenant already streaming, the caller is only added as another
        // owner, with no reconnect.
        if (selectedRunId == transportRunId && selectedTenantId == tenantId && connectionJob?.isActive == true) {
            owners.acquire(tenantId, studentId, transportRunId)
            return
        }

        // Otherwise ownership resets to this caller alone.
        owners.clear()
        owners.acquire(tenantId, studentId, transportRunId)
        if (studentId == selectedStudentId && transportRunId == selectedRunId && tenantId == selectedTenantId &&
            connectionJob?.isActive == true
        ) {
            return
        }
        restart(studentId, transportRunId, tenantId)
    }

    fun unsubscribeStudent(studentId: String, tenantId: String?) {
        if (tenantId == null) return
        if (owners.release(tenantId, studentId) != null) unsubscribe()
    }

    fun unsubscribe() {
        generation++
        owners.clear()
        selectedStudentId = null
        selectedRunId = null
        selectedTenantId = null
        connectionJob?.cancel()
        connectionJob = null
        _location.value = null
        _state.value = LiveConnectionState.IDLE
    }

    fun close() {
        unsubscribe()
        lifecycle.close()
        // Cancels the scope's root job, after which scope.launch starts nothing, so the client
        // cannot be reused.
        scope.coroutineContext[Job]?.cancel()
    }

    private fun restart(studentId: String, runId: String?, tenantId: String?) {
        // Each restart claims a new generation; the loop, onReady and handleFrames compare against
        // it, so callbacks from a superseded connection change no state even if they fire after
        // cancel.
        val nextGeneration = ++generation
        val sameSelection = studentId == selectedStudentId && runId == selectedRunId && tenantId == selectedTenantId
        selectedStudentId = studentId
        selectedRunId = runId
        selectedTenantId = tenantId
        // Reselecting the same student, run and tenant keeps the last location, so it can be shown
        // as LAST_KNOWN while reconnecting.
        if (!sameSelection) _location.value = null
        connectionJob?.cancel()
        // In the background the new selection and generation are stored, but no connection starts
        // until setForeground(true).
        if (!foreground) return
        connectionJob = scope.launch {
            var firstAttempt = true
            var rejected = false
            while (isActive && generation == nextGeneration) {
                _state.value = if (firstAttempt) LiveConnectionState.CONNECTING else LiveConnectionState.RECONNECTING
                firstAttempt = false
                try {
                    // A null tenant makes requireNotNull throw IllegalArgumentException, which the
                    // catch below treats as an ordinary failure, so the loop keeps retrying.
                    val token = session.tenantAccessToken(requireNotNull(tenantId))
                    hub.run(
                        token = token,
                        subscriptions = listOf(GuardianHubSubscription("SubscribeToStudent", studentId)),
                        onReady = {
                            if (generation == nextGeneration) {
                                _state.value = LiveConnectionState.LIVE
                                StudentJourneyInvalidation.changed()
                            }
                        },
                    ) { payload -> handleFrames(payload.toString(), studentId, runId, nextGeneration) }
                } catch (error: Exception) {
                    // Rethrows cancellation so a cancelled job exits instead of looping. A rejected
                    // subscription is final until the next restart; any other failure falls
                    // through to the reconnect delay.
                    coroutineContext.ensureActive()
                    // Only a GuardianHubSubscriptionException stops the loop; the rejected flag is
                    // rewritten on every failed attempt.
                    rejected = error is GuardianHubSubscriptionException
                }
                // Reached both when hub.run returns normally and when it fails. The generation
                // check keeps a superseded loop from overwriting the state of the connection that
                // replaced it.
                if (isActive && generation == nextGeneration) {
                    // For example, a stream that dropped after one update shows LAST_KNOWN, while
                    // one that never received a position shows UNAVAILABLE.
                    _state.value = if (_location.value == null) LiveConnectionState.UNAVAILABLE else LiveConnectionState.LAST_KNOWN
                    if (rejected) break
                    delay(reconnectDelayMillis)
                }
            }
        }
    }

    /**
     * A single payload may hold several frames joined by the protocol separator; each frame is
     * parsed and applied in order.
     */
    private fun handleFrames(raw: String, subscribedStudentId: String, expectedRunId: String?, generationToken: Long) {
        if (generation != generationToken || selectedStudentId != subscribedStudentId) return
        // Without an expected run id no event can be matched, so the whole payload is ignored.
        val runId = expectedRunId ?: return
        raw.split(GuardianHubProtocol.Separator).filter(String::isNotBlank).forEach { frame ->
            val event = parseSignalRLocationUpdated(frame, runId) ?: return@forEach
            // Checked again for each frame so that no frame is applied after the selection or
            // generation has moved on.
            if (generation != generationToken || selectedRunId != runId) return@forEach
            // newestRunLocation chooses between the current value and the incoming event rather
            // than blindly replacing the current value.
            _location.value = newestRunLocation(_location.value, event)
            _state.value = LiveConnectionState.LIVE
        }
    }
}

private fun parseSignalRLocationUpdated(frame: String, expectedRunId: String): LiveRunLocation? {
    // Text that is not a JSON object yields null instead of throwing.
    val document = runCatching { guardianLenientJson.parseToJsonElement(frame).jsonObject }.getOrNull() ?: return null
    // Only invocation frames targeting LocationUpdated carry a position.
    if (document["type"]?.jsonPrimitive?.intOrNull != 1 || document["target"]?.jsonPrimitive?.contentOrNull != "LocationUpdated") {
        return null
    }
    val arguments = document["arguments"]?.jsonArray ?: return null
    // Only the first invocation argument is decoded; an empty argument list returns null.
    val event = guardianLenientJson.decodeFromJsonElement(LocationUpdatedDto.serializer(), arguments.firstOrNull() ?: return null)
    // parseLiveRunLocation receives the expected run id, so events for other runs can be rejected
    // there.
    return parseLiveRunLocation(event, expectedRunId)
}
