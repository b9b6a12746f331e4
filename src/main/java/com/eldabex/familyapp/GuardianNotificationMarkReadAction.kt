/*
 * Builds a zero-argument click callback that asks markGuardianNotificationRead to mark one
 * notification read. It passes along the session, the API and the shared Compose state holders it
 * was built with. Those holders are object references, so whatever the called function writes to
 * them is seen by every reader of the same states.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianNotificationItem
import com.eldabex.familyapp.data.session.GuardianSessionManager
import kotlinx.coroutines.CoroutineScope

internal class GuardianNotificationMarkReadAction(
    private val item: GuardianNotificationItem,
    private val scope: CoroutineScope,
    private val notifications: MutableState<List<GuardianNotificationItem>>,
    private val unreadCount: MutableIntState,
    private val unreadOnly: MutableState<Boolean>,
    private val session: GuardianSessionManager,
    private val api: GuardianApi,
    private val error: MutableState<String?>,
    private val loadSerial: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val offline: MutableState<Boolean>,
    private val pageNumber: MutableIntState,
    private val totalPages: MutableIntState,
    private val arabic: Boolean,
) : () -> Unit {
    override fun invoke() {
        // Only an unread item triggers the request; for an item whose isRead is true, invoking the
        // callback does nothing.
        if (!item.isRead) {
            // The id comes from the captured item, and every other argument is forwarded
            // unchanged.
            markGuardianNotificationRead(
                scope = scope,
                notifications = notifications,
                unreadCount = unreadCount,
                unreadOnly = unreadOnly,
                session = session,
                api = api,
                error = error,
                loadSerial = loadSerial,
                loading = loading,
                loadingMore = loadingMore,
                offline = offline,
                pageNumber = pageNumber,
                totalPages = totalPages,
                arabic = arabic,
                notificationId = item.id,
            )
        }
    }
}
