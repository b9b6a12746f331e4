package com.eldabex.familyapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianNotificationItem
import com.eldabex.familyapp.data.session.GuardianSessionManager
import com.eldabex.familyapp.ui.theme.AppRadius

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Item content lambda for the guardian notifications lazy list; each row is a bordered Surface
 * that marks its notification read when clicked.
 */
class GuardianNotificationsItemContent(
    private val items: List<GuardianNotificationItem>,
    private val scope: CoroutineScope,
    private val session: GuardianSessionManager,
    private val api: GuardianApi,
    private val arabic: Boolean,
    private val initialNotificationId: String?,
    private val notifications: MutableState<List<GuardianNotificationItem>>,
    private val unreadCount: MutableIntState,
    private val unreadOnly: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val loadSerial: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val offline: MutableState<Boolean>,
    private val pageNumber: MutableIntState,
    private val totalPages: MutableIntState
) : Function4<LazyItemScope, @ParameterName(name = "index") Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "CN(it)178@8834L22:LazyDsl.kt#428nma"
        )
        var dirty = changed
        // Bits 6 hold the scope's change state; when the caller left them unset, compare here and
        // record 4 (changed) or 2 (same).
        if ((changed and 6) == 0) {
            dirty = changed or
                if (composer.changed(itemScope)) {
                    4
                } else {
                    2
                }
        }
        // Bits 48 do the same for the index: 32 means changed, 16 means unchanged.
        if ((changed and 48) == 0) {
            dirty = dirty or
                if (composer.changed(index)) {
                    32
                } else {
                    16
                }
        }
        // 147 masks the two parameter fields plus bit 1; a value of 146 means both are unchanged
        // with no forced run, so the body is skipped.
        if (composer.shouldExecute(
                (dirty and 147) != 146,
                dirty and 1
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val item = items[index]
            composer.startReplaceGroup(1493438088)
            sourceInformation(
                composer,
                "CN(item)*981@73416L39,988@73980L1220,980@73338L1862:App.kt#8us9g5"
            )
            val modifier = Modifier.fillMaxWidth()
            sourceInformationMarkerStart(
                composer,
                1018007420,
                "CC(remember):App.kt#9igjgp"
            )
            // The click handler is rebuilt only when the item, scope, session, api or language
            // flag changes. The MutableState holders are left out of this check, so the cached
            // lambda keeps the holders it captured.
            val invalid = composer.changedInstance(item) or
                composer.changedInstance(scope) or
                composer.changedInstance(session) or
                composer.changedInstance(api) or
                composer.changed(arabic)
            var remembered = composer.rememberedValue()
            // Composer.Empty marks the first composition, when nothing has been remembered yet.
            if (invalid || remembered === Composer.Empty) {
                val markRead: () -> Unit = {
                    scope.launch(
                        CoroutineExceptionHandler { _, _ ->
                            offline.value = true
                        }
                    ) {
                        // Tapping an already-read item does nothing. The check uses the captured
                        // item, not the latest list state.
                        if (!item.isRead) {
                            val count = markGuardianNotificationReadAndCount(
                                token = session.requireToken(),
                                api = api,
                                notificationId = item.id
                            )
                            // The prior state is looked up before the list is replaced, so the
                            // reload below runs only if this notification was still unread
                            // locally.
                            val previous = notifications.value.firstOrNull {
                                it.id == item.id
                            }
                            notifications.value = notifications.value.replaceGuardianNotificationRead(
                                item.id
                            )
                            unreadCount.intValue = count
                            // After a read, the unread-only filter is cleared, so the reload
                            // fetches the full list.
                            unreadOnly.value = false
                            error.value = null
                            if (previous != null && !previous.isRead) {
                                // Bumping the serial lets other loaders tell that their results
                                // are stale.
                                loadSerial.intValue++
                                loading.value = true
                                loadingMore.value = false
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
                                    val current = notifications.value
                                    // The read flag is applied again on top of the current list,
                                    // since the list may have changed while the page was loading.
                                    notifications.value = current.replaceGuardianNotificationRead(
                                        item.id
                                    )
                                    unreadCount.intValue = page.unreadCount
                                    pageNumber.intValue = page.page
                                    totalPages.intValue = page.totalPages
                                    error.value = null
                                }.onFailure {
                                    // If the reload fails, the item is marked read locally and the
                                    // count is decremented without going below zero; for example,
                                    // 0 stays 0.
                                    notifications.value = notifications.value
                                        .guardianNotificationWithMarkedRead(item)
                                    unreadCount.intValue = (unreadCount.intValue - 1)
                                        .coerceAtLeast(0)
                                    // Zero pages signals that paging state is unknown after the
                                    // failed refresh.
                                    pageNumber.intValue = 0
                                    totalPages.intValue = 0
                                    error.value = it.localizedMessage
                                        ?: if (arabic) "فشل التحديث" else "Refresh failed"
                                }
                                // Both loading flags are cleared on success and on failure alike.
                                loading.value = false
                                loadingMore.value = false
                            }
                        }
                    }
                }
                remembered = markRead
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            val clickableModifier = modifier.clickable(onClick = onClick)
            val color = if (item.isRead) {
                // The distinct replace groups keep the two theme reads in separate composition
                // groups.
                composer.startReplaceGroup(1018011100)
                sourceInformation(composer, "982@73520L11")
                MaterialTheme.colorScheme.surface
            } else {
                composer.startReplaceGroup(1018012357)
                sourceInformation(composer, "982@73559L11")
                MaterialTheme.colorScheme.primaryContainer
            }
            composer.endReplaceGroup()
            val shape = RoundedCornerShape(AppRadius.Lg)
            // The notification opened from outside gets a thicker, primary-colored border
            val isInitialTarget = item.id == initialNotificationId
            val borderWidth = if (isInitialTarget) 2.dp else 1.dp
            val borderColor = if (isInitialTarget) {
                composer.startReplaceGroup(1018022108)
                sourceInformation(composer, "986@73864L11")
                MaterialTheme.colorScheme.primary
            } else {
                composer.startReplaceGroup(1018023363)
                sourceInformation(composer, "986@73903L11")
                MaterialTheme.colorScheme.outlineVariant
            }
            composer.endReplaceGroup()
            Surface(
                modifier = clickableModifier,
                shape = shape,
                color = color,
                border = BorderStroke(borderWidth, borderColor),
                content = {
                    GuardianNotificationListItem(item = item)
                }
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return
    }
}
