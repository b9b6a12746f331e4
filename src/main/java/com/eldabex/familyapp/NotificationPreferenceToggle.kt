/*
 * Wraps the notification toggle's state and services in a (Boolean) -> Unit, so it can be handed
 * to any plain toggle callback. Each call passes all of them, plus the new enabled value, to
 * changeNotificationPreference. The MutableState fields are stored as references, so that call
 * reads and writes the same state holders the screen was built with.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.cache.GuardianOfflineCache
import com.eldabex.familyapp.data.session.GuardianSessionManager
import kotlinx.coroutines.CoroutineScope

class NotificationPreferenceToggle(
    private val scope: CoroutineScope,
    private val notificationPreference: MutableState<Boolean?>,
    private val notificationSaving: MutableState<Boolean>,
    private val notificationOffline: MutableState<Boolean>,
    private val notificationError: MutableState<String?>,
    private val notificationSuccess: MutableState<String?>,
    private val session: GuardianSessionManager,
    private val api: GuardianApi,
    private val cache: GuardianOfflineCache,
    private val tenantId: MutableState<String?>,
) : (Boolean) -> Unit {
    /**
     * Nothing is checked or changed here. What saving, offline, error and success end up holding
     * depends only on changeNotificationPreference.
     */
    override fun invoke(enabled: Boolean) {
        changeNotificationPreference(
            scope = scope,
            notificationPreference = notificationPreference,
            notificationSaving = notificationSaving,
            notificationOffline = notificationOffline,
            notificationError = notificationError,
            notificationSuccess = notificationSuccess,
            session = session,
            api = api,
            cache = cache,
            tenantId = tenantId,
            enabled = enabled,
        )
    }
}
