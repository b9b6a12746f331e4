/*
 * Generates a fresh random UUID string on every call.
 */
package com.eldabex.familyapp.utils

import java.util.UUID

fun newClientOperationId(): String = UUID.randomUUID().toString()
