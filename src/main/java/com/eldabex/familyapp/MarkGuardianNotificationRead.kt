/*
 * Marks one notification read on the server, then patches the shared notification screen state. If
 * the item was unread in the current list, it also reloads page 1 in place. It shares its state
 * holders and the loadSerial counter with loadGuardianNotifications. It gets tokens from
 * session.requireToken instead of session.authorized.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianNotificationItem
import com.eldabex.familyapp.data.session.GuardianSessionManager

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Marks one notification read, updates the unread count and reloads the first page.
 */
internal fun markGuardianNotificationRead(
    scope: CoroutineScope,
    notifications: MutableState<List<GuardianNotificationItem>>,
    unreadCount: MutableIntState,
    unreadOnly: MutableState<Boolean>,
    session: GuardianSessionManager,
    api: GuardianApi,
    error: MutableState<String?>,
    loadSerial: MutableIntState,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    offline: MutableState<Boolean>,
    pageNumber: MutableIntState,
    totalPages: MutableIntState,
    arabic: Boolean,
    notificationId: String,
) {
                    // Sets offline to true if requireToken, the mark call or the count call throws
                    // out of the block. The list and error stay untouched in that case. Reload
                    // failures are caught by runCatching further down, so they never reach this
                    // handler.
                    scope.launch(
                        CoroutineExceptionHandler { _, _ ->
                            offline.value = true
                        }
                    ) {
                            // Runs before any local change, so a failure here leaves the list
                            // exactly as it was.
                            val count = markGuardianNotificationReadAndCount(
                                token = session.requireToken(),
                                api = api,
                                notificationId = notificationId
                            )
                            // Captured before the local replace, so isRead still shows the state
                            // from before the tap. That state decides whether a reload happens.
                            val previous = notifications.value.firstOrNull {
                                it.id == notificationId
                            }
                            notifications.value = notifications.value.replaceGuardianNotificationRead(
                                notificationId
                            )
                            unreadCount.intValue = count
                            // Clearing the filter first means the reload below passes null as the
                            // filter argument.
                            unreadOnly.value = false
                            error.value = null
                            // If the id is missing from the list or the item was already read, no
                            // reload runs and the loading flags are not touched.
                            if (previous != null && !previous.isRead) {
                                // Bumping the serial makes any load already in flight drop its
                                // result when it finishes.
                                loadSerial.intValue++
                                loading.value = true
                                loadingMore.value = false
                                // Paging is reset to one page while the reload runs.
                                pageNumber.intValue = 1
                                totalPages.intValue = 1
                                runCatching {
                                    loadGuardianNotificationsPage(
                                        token = session.requireToken(),
                                        api = api,
                                        page = 1,
                                        unreadOnly = unreadOnly
                                    )
                                }.onSuccess { page ->
                                    // The loaded page replaces the list, with the read flag
                                    // applied again to the tapped item.
                                    notifications.value = page.items.replaceGuardianNotificationRead(
                                        notificationId
                                    )
                                    // The page's count replaces the count that was stored right
                                    // after the mark call.
                                    unreadCount.intValue = page.unreadCount
                                    pageNumber.intValue = page.pageNumber
                                    totalPages.intValue = page.totalPages
                                    error.value = null
                                }.onFailure {
                                    // If the reload fails, the item is marked read locally and the
                                    // count stays the one the server gave after the read.
                                    notifications.value = notifications.value
                                        .guardianNotificationWithMarkedRead(previous)
                                    unreadCount.intValue = count
                                    // Paging drops to 0 of 0 after a failed reload, not back to
                                    // the values from before the tap.
                                    pageNumber.intValue = 0
                                    totalPages.intValue = 0
                                    // Unlike the page loader, this path leaves offline unchanged.
                                    // It shows the exception's own message when there is one,
                                    // otherwise a fixed text in the chosen language.
                                    error.value = it.localizedMessage
                                        ?: if (arabic) "فشل التحديث" else "Refresh failed"
                                }
                                // Both flags are cleared after either outcome of the reload.
                                loading.value = false
                                loadingMore.value = false
                            }
                    }
}
