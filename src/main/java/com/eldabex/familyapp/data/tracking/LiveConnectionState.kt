/*
 * Lists the six connection states for live tracking, from idle through live and reconnecting to
 * last-known and unavailable.
 */
package com.eldabex.familyapp.data.tracking

enum class LiveConnectionState { IDLE, CONNECTING, LIVE, RECONNECTING, LAST_KNOWN, UNAVAILABLE }
