/*
 * Distinguishes an optional app update from one that is required.
 */
package com.eldabex.familyapp.data.api

enum class MobileAppUpdateKind {
    Optional,
    Required,
}
