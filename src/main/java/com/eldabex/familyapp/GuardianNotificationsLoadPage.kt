/*
 * Fetches guardian notifications one page at a time and writes the outcome into shared Compose
 * state holders. loadGuardianNotifications takes a new number from the shared loadSerial, raises a
 * loading flag and launches a coroutine. That coroutine gets a token through session.authorized
 * and calls loadGuardianNotificationsPage. Only a coroutine whose number is still current may then
 * write the list, paging, unread count, error and offline state.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.eldabex.familyapp.data.api.ApiException
import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.api.userFacingMessage
import com.eldabex.familyapp.data.models.GuardianNotificationItem
import com.eldabex.familyapp.data.models.GuardianNotificationPage
import com.eldabex.familyapp.data.session.GuardianSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Requests a fixed page size of 20. The fourth argument is false while unreadOnly is set and null
 * otherwise.
 */
internal suspend fun loadGuardianNotificationsPage(
    token: String,
    api: GuardianApi,
    page: Int,
    unreadOnly: MutableState<Boolean>
): GuardianNotificationPage {
    return api.guardianNotifications(
        token,
        page,
        20,
        if (unreadOnly.value) {
            false
        } else {
            null
        }
    )
}

/**
 * Loads one page in the background: page 1 replaces the list, later pages are appended. A result
 * is dropped when a newer load started meanwhile.
 */
internal fun loadGuardianNotifications(
    scope: CoroutineScope,
    loadSerial: MutableIntState,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    error: MutableState<String?>,
    offline: MutableState<Boolean>,
    session: GuardianSessionManager,
    api: GuardianApi,
    unreadOnly: MutableState<Boolean>,
    notifications: MutableState<List<GuardianNotificationItem>>,
    pageNumber: MutableIntState,
    totalPages: MutableIntState,
    unreadCount: MutableIntState,
    arabic: Boolean,
    page: Int,
) {
    // Each call takes the next number, so a later call makes every earlier coroutine's number
    // stale.
    val serial = ++loadSerial.intValue
    if (page == 1) loading.value = true else loadingMore.value = true
    scope.launch {
        val result = runCatching { session.authorized { loadGuardianNotificationsPage(it, api, page, unreadOnly) } }
        // A stale result returns before clearing the loading flags. Those flags are left to
        // whichever newer code bumped the serial.
        if (serial != loadSerial.intValue) return@launch
        result.onSuccess { loaded ->
            notifications.value = if (page == 1) loaded.items else (notifications.value + loaded.items).distinctBy { it.id }
            pageNumber.intValue = loaded.pageNumber
            totalPages.intValue = loaded.totalPages
            unreadCount.intValue = loaded.unreadCount
            error.value = null
            offline.value = false
        }.onFailure {
            error.value = if (arabic) it.userFacingMessage() else "Couldn't load the notifications."
            // Only a failure that is not an ApiException marks the screen offline.
            offline.value = it !is ApiException
        }
        // Both flags are cleared whichever one this call raised.
        loading.value = false
        loadingMore.value = false
    }
}
