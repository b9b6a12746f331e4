package com.eldabex.familyapp.data.tracking

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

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
            // A silent server fails here with a timeout after serverTimeoutMillis, which also ends
            // the ping loop; a null from receive is skipped.
            withTimeout(serverTimeoutMillis) { receive() }
                ?.let(onMessage)
        }
    } finally {
        // Cancels the ping loop on any exit so the scope can complete instead of waiting on it
        // forever.
        ping.cancel()
    }
}
