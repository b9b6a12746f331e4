/*
 * Collects a flow of Long values and reloads the first page of guardian notifications on each
 * emission through loadGuardianNotifications. It writes to the loading, error, list and paging
 * state it shares with its creator. The emitted value itself is never read, so only the fact that
 * an emission arrived matters. markingAll is checked afresh at each emission. An emission that
 * arrives during a mark-all is dropped rather than queued.
 */
package com.eldabex.familyapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianNotificationItem
import com.eldabex.familyapp.data.session.GuardianSessionManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class GuardianNotificationsCollector(
    private val first: Ref.BooleanRef,
    private val markingAll: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val loadSerial: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val offline: MutableState<Boolean>,
    private val session: GuardianSessionManager,
    private val api: GuardianApi,
    private val unreadOnly: MutableState<Boolean>,
    private val notifications: MutableState<List<GuardianNotificationItem>>,
    private val pageNumber: MutableIntState,
    private val totalPages: MutableIntState,
    private val unreadCount: MutableIntState,
    private val arabic: Boolean,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // The first emission is skipped; later ones reload page one unless a mark-all is running.
        if (first.element) {
            // The flag is a shared Ref, so clearing it here means at most one emission through
            // that ref is ever skipped, not one per collection.
            first.element = false
        } else if (!markingAll.value) {
            // Page is always 1, so a reload restarts from the first page whatever pageNumber
            // currently holds; for example, a list scrolled to page 3 is replaced by page 1.
            loadGuardianNotifications(
                scope = scope,
                loadSerial = loadSerial,
                loading = loading,
                loadingMore = loadingMore,
                error = error,
                offline = offline,
                session = session,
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
    }
}
