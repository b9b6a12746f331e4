/*
 * Lets callers trigger push registration without depending on it. install stores the actions, and
 * sync, deactivate, discardLocal and testApproachNotification forward to them. It also publishes
 * whether backend registration is active, which deactivate and discardLocal reset to false after
 * running their actions.
 */
package com.eldabex.familyapp.notifications

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object PushRegistrationHooks {
    // Starts false; set through markBackendRegistrationActive and cleared by deactivate and discardLocal.
    private val _backendRegistrationActive = MutableStateFlow(false)
    val backendRegistrationActive: StateFlow<Boolean> = _backendRegistrationActive

    /**
     * The defaults do nothing. Each install replaces all four actions, so the latest install wins.
     */
    private var syncAction: () -> Unit = {}
    private var deactivateAction: suspend () -> Unit = {}
    private var discardLocalAction: () -> Unit = {}
    private var testApproachAction: (String, String) -> Boolean = { _, _ -> false }

    fun install(
        sync: () -> Unit,
        deactivate: suspend () -> Unit,
        discardLocal: () -> Unit = {},
        testApproach: (String, String) -> Boolean = { _, _ -> false },
    ) {
        syncAction = sync
        deactivateAction = deactivate
        discardLocalAction = discardLocal
        testApproachAction = testApproach
    }

    fun sync() = syncAction()

    fun markBackendRegistrationActive(active: Boolean) {
        _backendRegistrationActive.value = active
    }

    // Runs the installed deactivation action; the flag is cleared only if it completes without throwing.
    suspend fun deactivate() {
        deactivateAction()
        _backendRegistrationActive.value = false
    }

    fun discardLocal() {
        discardLocalAction()
        _backendRegistrationActive.value = false
    }

    /**
     * Returns false if install has not supplied a test action.
     */
    fun testApproachNotification(title: String, body: String): Boolean =
        testApproachAction(title, body)
}
