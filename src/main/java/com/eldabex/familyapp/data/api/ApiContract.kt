/*
 * Base for API classes, which share the injected Ktor HttpClient.
 */
package com.eldabex.familyapp.data.api

import io.ktor.client.HttpClient

abstract class ApiContract(
    protected val client: HttpClient
)
