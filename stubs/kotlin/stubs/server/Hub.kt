// Stands in for: the Guardian backend's run-location hub (/hubs/run-locations, standard JSON hub protocol over WebSocket).
package stubs.server

import io.ktor.http.HttpMethod
import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

const val RS = "\u001e"

/**
 * Negotiate hands out a connection token; the socket (`?id=…&access_token=…`) answers the handshake with `{}`,
 * completes SubscribeToStudent / SubscribeToStudentLifecycle, streams LocationUpdated every [tickMillis] for map
 * subscriptions, RunStatusChanged on a status change of a lifecycle-subscribed student, and pings every [pingMillis].
 */
class Hub(private val state: State) {
    class Conn(val id: String, val tenantId: String) {
        @Volatile var session: DefaultWebSocketServerSession? = null
        val out = Channel<String>(Channel.UNLIMITED)
        val location: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val lifecycle: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    val conns = ConcurrentHashMap<String, Conn>()
    var tickMillis = 1000L
    var pingMillis = 15000L

    init {
        state.onStatusChanged = { ids ->
            for (c in conns.values) for (sid in ids) if (sid in c.lifecycle) c.out.trySend(event("RunStatusChanged", obj("studentId" to sid)))
        }
    }

    private fun event(target: String, arg: Any) = obj("type" to 1, "target" to target, "arguments" to listOf(arg)).toString() + RS

    fun routes(r: Route) {
        r.endpoint(state, HttpMethod.Post, "/hubs/run-locations/negotiate", 2, bare = true) { req ->
            val c = Conn(UUID.randomUUID().toString(), req.tenant)
            conns[c.id] = c
            // The connection token equals the connection id, while SignalR negotiate version 1
            // hands out a separate token.
            mapOf("negotiateVersion" to 1, "connectionId" to c.id, "connectionToken" to c.id,
                "availableTransports" to listOf(mapOf("transport" to "WebSockets", "transferFormats" to listOf("Text"))))
        }
        r.webSocket("/hubs/run-locations") { serve(this) }
    }

    private suspend fun serve(ws: DefaultWebSocketServerSession) {
        val q = ws.call.request.queryParameters
        val c = q["id"]?.let { conns[it] }
        val tokenOk = c != null && runCatching { synchronized(state) { state.checkToken(q["access_token"], "tenant") }.tenantId == c.tenantId }.getOrDefault(false)
        if (c == null || !tokenOk || c.session != null) {
            ws.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unknown connection or invalid access token"))
            return
        }
        c.session = ws
        val writer = ws.launch { for (m in c.out) ws.send(Frame.Text(m)) }
        val pinger = ws.launch { while (isActive) { delay(pingMillis); c.out.trySend("{\"type\":6}$RS") } }
        var handshaken = false
        try {
            for (f in ws.incoming) {
                if (f !is Frame.Text) continue
                var parts = f.readText().split(RS)
                // The handshake request is not read, whereas a SignalR server checks the asked
                // protocol and version and answers with an error when it cannot serve them.
                if (!handshaken) { handshaken = true; c.out.trySend("{}$RS"); parts = parts.drop(1) }
                for (p in parts) if (p.isNotBlank()) runCatching { Json.parseToJsonElement(p) }.getOrNull()?.let { if (!handle(c, it)) return }
            }
        } finally {
            pinger.cancel(); writer.cancel(); conns.remove(c.id); c.out.close()
        }
    }

    /** Returns false when the client closes. */
    private fun handle(c: Conn, m: JsonElement): Boolean {
        when (m.at("type").l?.toInt()) {
            1 -> {
                val sid = m.at("arguments").arr.firstOrNull().s
                val set = when (m.at("target").s) {
                    "SubscribeToStudent" -> c.location
                    "SubscribeToStudentLifecycle" -> c.lifecycle
                    else -> null
                }
                val allowed = sid != null && synchronized(state) { state.students[sid]?.tenantId } == c.tenantId
                val error = when { set == null -> "Unknown method '${m.at("target").s}'."; !allowed -> "Student not found."; else -> null }
                if (error == null) set!!.add(sid!!)
                m.at("invocationId").s?.let { c.out.trySend(obj("type" to 3, "invocationId" to it, "error" to error).toString() + RS) }
                if (error == null && set === c.location) synchronized(state) { state.location(sid!!) }?.let { c.out.trySend(event("LocationUpdated", it)) }
            }
            7 -> return false
        }
        return true
    }

    /** One simulation step: detects status changes (sent by onStatusChanged) and sends positions to map subscribers. */
    fun tick() {
        state.detectTransitions()
        for (c in conns.values) if (c.session != null) for (sid in c.location) {
            synchronized(state) { state.location(sid) }?.let { c.out.trySend(event("LocationUpdated", it)) }
        }
    }

    fun startTicker(scope: CoroutineScope) {
        scope.launch { while (isActive) { delay(tickMillis); runCatching { tick() } } }
    }

    fun closeAll() {
        conns.values.forEach { it.out.close() }
        conns.clear()
    }
}
