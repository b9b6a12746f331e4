package com.eldabex.familyapp.data.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets

/**
 * One client serves REST and the run-location hub. Error statuses are returned, not thrown: the
 * APIs read the error bodies themselves. No default headers and no content negotiation, so the
 * JSON strings the APIs build are sent as they are.
 */
fun createHttpClient(): HttpClient = HttpClient(OkHttp) {
    expectSuccess = false
    install(WebSockets)
}
