/*
 * Builds one subscribe invocation frame per subscription and tracks which invocation ids still
 * await a completion reply. Raw text is split into JSON objects by frames, and each object is fed
 * to accept, which clears matching ids, throws on an error reply and fails on a close message;
 * ready turns true once every id is cleared.
 */
package com.eldabex.familyapp.data.tracking

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add

class GuardianHubProtocol(subscriptions: List<GuardianHubSubscription>) {
    val requests = subscriptions.mapIndexed { index, subscription ->
        buildJsonObject {
            put("type", 1)
            put("invocationId", "subscribe-$index")
            put("target", subscription.method)
            putJsonArray("arguments") { add(subscription.studentId) }
        }.toString() + Separator
    }

    private val pending = subscriptions.indices.mapTo(mutableSetOf()) { "subscribe-$it" }

    val ready: Boolean
        get() = pending.isEmpty()

    fun accept(message: JsonObject): Boolean {
        when (message["type"]?.jsonPrimitive?.intOrNull) {
            // Completion replies whose id is unknown or already cleared are ignored; an error
            // field rejects the subscription before its id is removed.
            3 -> message["invocationId"]?.jsonPrimitive?.contentOrNull
                ?.takeIf(pending::contains)
                ?.also {
                    if (message["error"] != null) throw GuardianHubSubscriptionException()
                    pending.remove(it)
                }

            7 -> error("Tracking connection closed")
        }
        return ready
    }

    companion object {
        const val Separator = '\u001E'
        const val Ping = "{\"type\":6}$Separator"
        /**
         * Blank pieces, such as the empty tail after a trailing separator, are dropped, and any
         * frame that is not a JSON object throws.
         */
        fun frames(raw: String) = raw.split(Separator)
            .filter(String::isNotBlank)
            .map { Json.parseToJsonElement(it) as? JsonObject ?: error("Invalid tracking message") }
    }
}
