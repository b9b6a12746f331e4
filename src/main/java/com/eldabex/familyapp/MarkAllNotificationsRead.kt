/*
 * Sends the mark-all-read request with an authorized access token, then reloads page one of
 * notifications whatever the outcome. The caller is expected to have applied an optimistic change
 * already and passes the earlier list and unread count, which the failure path puts back. Success
 * also broadcasts a change through GuardianNotificationInvalidation. markingAll is cleared at the
 * end in both outcomes, which lets GuardianNotificationsCollector resume reloading on later flow
 * emissions.
 */
package com.eldabex.familyapp

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.api.GuardianErrorContext
import com.eldabex.familyapp.data.api.userFacingMessage
import com.eldabex.familyapp.data.models.GuardianNotificationItem
import com.eldabex.familyapp.data.session.GuardianSessionManager
import com.eldabex.familyapp.notifications.GuardianNotificationInvalidation
import kotlinx.coroutines.CoroutineScope

internal suspend fun markAllNotificationsRead(
    sessionManager: GuardianSessionManager,
    api: GuardianApi,
    scope: CoroutineScope,
    loadSerial: MutableIntState,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    error: MutableState<String?>,
    offline: MutableState<Boolean>,
    unreadOnly: MutableState<Boolean>,
    notifications: MutableState<List<GuardianNotificationItem>>,
    pageNumber: MutableIntState,
    totalPages: MutableIntState,
    unreadCount: MutableIntState,
    arabic: Boolean,
    previousNotifications: List<GuardianNotificationItem>,
    previousUnreadCount: Int,
    markingAll: MutableState<Boolean>,
) {
    // Token handling inside authorized and the API call are both wrapped here, so an exception
    // from either one takes the failure path.
    runCatching {
        sessionManager.authorized { accessToken -> api.markAllGuardianNotificationsRead(accessToken) }
    }.onSuccess {
        Log.i("AmanakPush", "All guardian notifications marked read result=success.")
        // Signals other listeners that notification data changed before the local reload begins.
        GuardianNotificationInvalidation.changed()
        loadGuardianNotifications(
            scope = scope,
            loadSerial = loadSerial,
            loading = loading,
            loadingMore = loadingMore,
            error = error,
            offline = offline,
            session = sessionManager,
            api = api,
            unreadOnly = unreadOnly,
            notifications = notifications,
            pageNumber = pageNumber,
            totalPages = totalPages,
            unreadCount = unreadCount,
            arabic = arabic,
            page = 1,
        )
    }.onFailure { throwable ->
        // Restore the optimistic update before reloading.
        notifications.value = previousNotifications
        unreadCount.intValue = previousUnreadCount
        // Set before the reload starts, so the message is already present when loading begins.
        error.value = throwable.userFacingMessage(GuardianErrorContext.Mutation)
        Log.w("AmanakPush", "All guardian notifications marked read result=failure.")
        // Reloading from page 1 brings the list back in line with the server rather than leaving
        // only the restored snapshot.
        loadGuardianNotifications(
            scope = scope,
            loadSerial = loadSerial,
            loading = loading,
            loadingMore = loadingMore,
            error = error,
            offline = offline,
            session = sessionManager,
            api = api,
            unreadOnly = unreadOnly,
            notifications = notifications,
            pageNumber = pageNumber,
            totalPages = totalPages,
            unreadCount = unreadCount,
            arabic = arabic,
            page = 1,
        )
    }
    // Cleared after either branch returns, so the collector's reloads are paused only for the
    // duration of this call.
    markingAll.value = false
}
