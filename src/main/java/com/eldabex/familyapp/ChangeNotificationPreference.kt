package com.eldabex.familyapp

import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.api.ApiException
import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.api.GuardianErrorContext
import com.eldabex.familyapp.data.api.userFacingMessage
import com.eldabex.familyapp.data.cache.GuardianOfflineCache
import com.eldabex.familyapp.data.models.GuardianNotificationPreferences
import com.eldabex.familyapp.data.session.GuardianSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Changes one guardian-wide preference and returns the preferences the API sends back.
 */
private suspend fun changeNotificationPreference(api: GuardianApi, value: Boolean, accessToken: String): GuardianNotificationPreferences =
    api.updateNotificationPreferences(
        accessToken,
        value
    )

/**
 * Shows the new value at once and saves it for the school in tenantId (else the first school);
 * the answer is kept in state and cache, a failure restores the previous value.
 */
internal fun changeNotificationPreference(
    scope: CoroutineScope,
    notificationPreference: MutableState<Boolean?>,
    notificationSaving: MutableState<Boolean>,
    notificationOffline: MutableState<Boolean>,
    notificationError: MutableState<String?>,
    notificationSuccess: MutableState<String?>,
    session: GuardianSessionManager,
    api: GuardianApi,
    cache: GuardianOfflineCache,
    tenantId: MutableState<String?>,
    enabled: Boolean,
) {
    val previous = notificationPreference.value
    notificationPreference.value = enabled
    notificationSaving.value = true
    notificationError.value = null
    notificationSuccess.value = null
    scope.launch {
        runCatching { session.authorizedFor(tenantId.value) { changeNotificationPreference(api, enabled, it) } }
            .onSuccess {
                notificationPreference.value = it.receivesTransportNotifications
                cache.saveNotificationPreferences(tenantId.value, it)
                notificationOffline.value = false
                notificationSuccess.value = "تم حفظ إعداد الإشعارات."
            }.onFailure {
                notificationPreference.value = previous
                notificationOffline.value = it !is ApiException
                notificationError.value = it.userFacingMessage(GuardianErrorContext.Mutation)
            }
        notificationSaving.value = false
    }
}

/** Runs block with the token of that school, or of the first school when none is given. */
internal suspend fun <T> GuardianSessionManager.authorizedFor(tenantId: String?, block: suspend (String) -> T): T =
    if (tenantId != null) authorized(tenantId, block) else authorized(block)
