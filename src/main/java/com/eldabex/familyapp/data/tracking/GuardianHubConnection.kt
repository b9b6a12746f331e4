/*
 * Connects to the tracking hub in stages. An authenticated negotiate call returns a connection
 * token, a websocket is opened with it, and a JSON handshake is exchanged. Subscription requests
 * are sent until GuardianHubProtocol reports ready, then onReady fires and
 * maintainGuardianHubConnection keeps the link alive. Every parsed frame reaches both the protocol
 * and onEvent.
 */
package com.eldabex.familyapp.data.tracking

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * subscriptionTimeoutMillis caps the connect stage and the handshake-plus-subscription stage
 * separately, not their sum.
 */
class GuardianHubConnection(
    private val client: HttpClient,
    private val baseUrl: String,
    private val keepAliveMillis: Long = 15_000,
    private val serverTimeoutMillis: Long = 45_000,
    private val subscriptionTimeoutMillis: Long = 15_000
) {
    /**
     * Ends only by an exception, a server timeout or cancellation, because the final receive loop
     * never exits on its own.
     */
    suspend fun run(
        token: String,
        subscriptions: List<GuardianHubSubscription>,
        onReady: () -> Unit,
        onEvent: (JsonObject) -> Unit
    ): Unit = coroutineScope {
        // Negotiation and socket opening share one timeout
        val socket = withTimeout(subscriptionTimeoutMillis) {
            val negotiated = client.post {
                url("${baseUrl.trimEnd('/')}/hubs/run-locations/negotiate?negotiateVersion=1")
                header("Authorization", "Bearer $token")
            }
            // A non-success status aborts before any socket is opened.
            if (!negotiated.status.isSuccess()) error("Tracking negotiation failed")
            val payload = Json.parseToJsonElement(negotiated.bodyAsText()).jsonObject
            // connectionToken is preferred, and connectionId is the fallback when it is absent.
            val connectionToken = (payload["connectionToken"] ?: payload["connectionId"])
                ?.jsonPrimitive?.content ?: error("Missing tracking connection token")
            client.webSocketSession {
                url(
                    baseUrl.trimEnd('/').replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") +
                        "/hubs/run-locations"
                )
                url { parameters.append("id", connectionToken); parameters.append("access_token", token) }
            }
        }
        try {
            val protocol = GuardianHubProtocol(subscriptions)
            withTimeout(subscriptionTimeoutMillis) {
                // The handshake request must go first, ended by the protocol separator, before any
                // subscription request.
                socket.send(Frame.Text("{\"protocol\":\"json\",\"version\":1}${GuardianHubProtocol.Separator}"))
                val handshakeFrame = socket.incoming.receive() as? Frame.Text
                    ?: error("Invalid tracking handshake")
                val handshake = GuardianHubProtocol.frames(handshakeFrame.readText())
                // An empty reply, or a first frame carrying an error or a type field, counts as a
                // refusal.
                if (handshake.isEmpty() || handshake.first()["error"] != null || handshake.first()["type"] != null) {
                    error("Tracking handshake rejected")
                }
                // Frames that arrived together with the handshake reply are processed right away
                handshake.drop(1).forEach { protocol.accept(it); onEvent(it) }
                protocol.requests.forEach { socket.send(Frame.Text(it)) }
                while (!protocol.ready) {
                    // Non-text frames are skipped, so only readiness or the timeout ends this
                    // loop.
                    val frame = socket.incoming.receive() as? Frame.Text ?: continue
                    GuardianHubProtocol.frames(frame.readText()).forEach { protocol.accept(it); onEvent(it) }
                }
            }
            // Runs only after the bounded stage succeeds, so a timeout there means onReady is
            // never called.
            onReady()
            maintainGuardianHubConnection(
                keepAliveMillis = keepAliveMillis,
                serverTimeoutMillis = serverTimeoutMillis,
                sendPing = { socket.send(Frame.Text(GuardianHubProtocol.Ping)) },
                receive = { (socket.incoming.receive() as? Frame.Text)?.readText() },
                onMessage = { raw -> GuardianHubProtocol.frames(raw).forEach { protocol.accept(it); onEvent(it) } }
            )
        } finally {
            // Best-effort close that survives cancellation and never blocks for long
            withContext(NonCancellable) { withTimeoutOrNull(1_000) { runCatching { socket.close() } } }
        }
    }
}

/**
 * Runs a ping loop beside a receive loop. A receive slower than serverTimeoutMillis throws, which
 * ends both loops.
 */
suspend fun maintainGuardianHubConnection(
    keepAliveMillis: Long,
    serverTimeoutMillis: Long,
    sendPing: suspend () -> Unit,
    receive: suspend () -> String?,
    onMessage: (String) -> Unit
) = coroutineScope {
    val ping = launch {
        while (isActive) {
            delay(keepAliveMillis)
            sendPing()
        }
    }
    try {
        while (isActive) {
            // A null result, such as a non-text frame, skips onMessage but still restarts the
            // silence window.
            withTimeout(serverTimeoutMillis) { receive() }
                ?.let(onMessage)
        }
    } finally {
        // Stops pinging however the receive loop ends, so no ping outlives the socket.
        ping.cancel()
    }
}
