// Stands in for: the Guardian backend server (REST API under /api and the run-location hub), on 127.0.0.1.
package stubs.server

import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.connector
import io.ktor.server.application.install
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * The replacement server. [start] binds 127.0.0.1:[port] (0 = a free port, kept for later restarts),
 * [stop] releases it, [reset] reloads the seed into [state]. [runSpeed] scales the simulated bus time.
 */
class ReplacementServer(private var port: Int = 0, runSpeed: Double = 1.0) {
    val state = State(runSpeed)
    private var engine: EmbeddedServer<*, *>? = null
    private var scope: CoroutineScope? = null
    val hub = Hub(state)

    val baseUrl: String get() = "http://127.0.0.1:$port"

    @Synchronized
    fun start(): ReplacementServer {
        if (engine != null) return this
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope = it }
        val e = embeddedServer(CIO, configure = {
            connector { host = "127.0.0.1"; port = this@ReplacementServer.port }
            reuseAddress = true
        }) {
            install(WebSockets)
            routing { apiRoutes(state); hub.routes(this) }
        }.start(wait = false)
        engine = e
        port = runBlocking { e.engine.resolvedConnectors().first().port }
        hub.startTicker(s)
        return this
    }

    @Synchronized
    fun stop() {
        hub.closeAll()
        scope?.cancel(); scope = null
        engine?.stop(100, 2000); engine = null
    }

    /** Reloads the seed (all accounts, tokens, runs, notices, notifications, devices start afresh). */
    fun reset() = state.load()

    /** Runs one simulation step now: status changes go to lifecycle subscribers, positions to map subscribers. */
    fun tick() = hub.tick()
}

/** README command: port from arg 1 or -Dfamilyapp.serverPort (default 8787), run speed from arg 2 or -Dfamilyapp.runSpeed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: System.getProperty("familyapp.serverPort")?.toIntOrNull() ?: 8787
    val speed = args.getOrNull(1)?.toDoubleOrNull() ?: System.getProperty("familyapp.runSpeed")?.toDoubleOrNull() ?: 1.0
    val server = ReplacementServer(port, speed).start()
    println("Replacement server listening on ${server.baseUrl} (runSpeed $speed); guardian +963 933111222 / parent123")
    Thread.currentThread().join()
}

class ApiError(val status: Int, val detail: String, val code: String? = null) : Exception(detail)

fun iso(t: Instant): String = t.truncatedTo(ChronoUnit.SECONDS).toString()

/** Builds JSON from plain values; null map values are left out. */
fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Instant -> JsonPrimitive(iso(v))
    is LocalDate -> JsonPrimitive(v.toString())
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg p: Pair<String, Any?>): JsonObject = j(mapOf(*p)) as JsonObject

fun JsonElement?.at(k: String): JsonElement? = (this as? JsonObject)?.get(k)
val JsonElement?.s: String? get() = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
val JsonElement?.d: Double? get() = s?.toDoubleOrNull()
val JsonElement?.l: Long? get() = s?.toDoubleOrNull()?.toLong()
val JsonElement?.b: Boolean? get() = s?.toBooleanStrictOrNull()
val JsonElement?.arr: List<JsonElement> get() = (this as? JsonArray) ?: emptyList()
