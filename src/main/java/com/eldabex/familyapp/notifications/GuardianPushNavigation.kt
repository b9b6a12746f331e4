/*
 * Holds at most one pending deep link, which routeTo sets and consume clears.
 */
package com.eldabex.familyapp.notifications

import kotlinx.coroutines.flow.MutableStateFlow

object GuardianPushNavigation {
    val pendingDeepLink = MutableStateFlow<String?>(null)

    fun routeTo(deepLink: String) {
        pendingDeepLink.value = deepLink
    }

    fun consume(deepLink: String) {
        // The link is cleared only while it still equals the given one, so a link routed in the
        // meantime stays pending.
        pendingDeepLink.compareAndSet(deepLink, null)
    }
}
