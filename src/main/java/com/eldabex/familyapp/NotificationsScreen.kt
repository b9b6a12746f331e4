/*
 * Shows the guardian's notifications as a paged list. The screen has an unread counter, a
 * mark-all-read button, All and Unread filter chips, offline and error lines, and one card per
 * notification that marks it read when tapped. All list state lives in remembered holders created
 * here and passed by reference to helpers, which change them from coroutines in this screen's
 * scope. The first page loads when the screen starts, and every invalidation revision afterwards
 * goes to a collector. The footer item asks for the next page whenever it composes with loading
 * off. The list item composable draws one notification and adds delay details for transport delay
 * notices.
 */
package com.eldabex.familyapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.eldabex.familyapp.data.models.GuardianNotificationItem
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.eldabex.familyapp.notifications.GuardianNotificationInvalidation
import com.eldabex.familyapp.ui.components.navigation.AppBackHeader
import com.eldabex.familyapp.ui.theme.AppRadius
import com.eldabex.familyapp.ui.theme.AppSpacing
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * The guardian's notifications in pages of 20, with an all / unread filter, mark read and mark all
 * read. The notification the screen was opened for gets a primary border.
 */
@Composable
internal fun NotificationsScreen(route: Route.Notifications, navigate: (Route) -> Unit) {
    val session = GuardianAppComposition.session
    val api = GuardianAppComposition.api
    val scope = rememberCoroutineScope()
    // Any language tag starting with "ar" selects Arabic text; every other tag gets English.
    val arabic = LocalParentLanguage.current.startsWith("ar")
    val initialNotificationId = route.notificationId
    val notifications = remember { mutableStateOf(emptyList<GuardianNotificationItem>()) }
    val unreadCount = remember { mutableIntStateOf(0) }
    val unreadOnly = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val offline = remember { mutableStateOf(false) }
    val loadSerial = remember { mutableIntStateOf(0) }
    // Starts true, so the first frame shows the spinner rather than the empty text before load(1)
    // runs.
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    // Page and total both start at zero, so the footer condition pageNumber < totalPages is false
    // until a load sets them.
    val pageNumber = remember { mutableIntStateOf(0) }
    val totalPages = remember { mutableIntStateOf(0) }
    // True while a mark-all request runs; it disables the button.
    val markingAll = remember { mutableStateOf(false) }
    // Every reload and page request goes through this lambda with the same holders. The page is 1
    // to restart and higher to append.
    val load = { page: Int ->
        loadGuardianNotifications(scope, loadSerial, loading, loadingMore, error, offline, session, api, unreadOnly, notifications, pageNumber, totalPages, unreadCount, arabic, page)
    }
    // Runs once. The first page load starts before collection begins, and the collector handles
    // every later revision.
    LaunchedEffect(Unit) {
        load(1)
        // The collector gets a fresh BooleanRef starting at true, plus markingAll, alongside the
        // same holders load uses.
        GuardianNotificationInvalidation.revision.collect(
            GuardianNotificationsCollector(Ref.BooleanRef().apply { element = true }, markingAll, scope, loadSerial, loading, loadingMore, error, offline, session, api, unreadOnly, notifications, pageNumber, totalPages, unreadCount, arabic),
        )
    }
    // System back and the header's back both go to the shell route.
    BackHandler { navigate(Route.Shell) }

    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding().padding(horizontal = AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        AppBackHeader(title = if (arabic) "الإشعارات" else "Notifications", onBack = { navigate(Route.Shell) })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (arabic) "غير المقروءة: ${unreadCount.intValue}" else "Unread: ${unreadCount.intValue}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // Enabled only when there are unread items and no mark-all is running, so a second tap
            // cannot start an overlapping request.
            TextButton(
                enabled = unreadCount.intValue > 0 && !markingAll.value,
                onClick = {
                    // Shown read at once; markAllNotificationsRead restores this snapshot on failure.
                    val previousNotifications = notifications.value
                    val previousUnreadCount = unreadCount.intValue
                    markingAll.value = true
                    notifications.value = previousNotifications.map { it.copy(isRead = true) }
                    unreadCount.intValue = 0
                    scope.launch {
                        // Runs in the screen's scope and receives the same holders load uses, the
                        // pre-tap snapshot and count, and markingAll.
                        markAllNotificationsRead(session, api, scope, loadSerial, loading, loadingMore, error, offline, unreadOnly, notifications, pageNumber, totalPages, unreadCount, arabic, previousNotifications, previousUnreadCount, markingAll)
                    }
                },
            ) { Text(if (arabic) "تحديد الكل كمقروء" else "Mark all read") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            // Each chip sets the filter before calling load(1), so the reload reads the new value.
            // Tapping the chip that is already selected also reloads.
            FilterChip(selected = !unreadOnly.value, onClick = { unreadOnly.value = false; load(1) }, label = { Text(if (arabic) "الكل" else "All") })
            FilterChip(selected = unreadOnly.value, onClick = { unreadOnly.value = true; load(1) }, label = { Text(if (arabic) "غير المقروءة" else "Unread") })
        }
        // Independent of the error line; both can show at the same time.
        if (offline.value) {
            Text(if (arabic) "أنت غير متصل بالإنترنت." else "You are offline.", color = MaterialTheme.colorScheme.error)
        }
        error.value?.let { message ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                // Retry always restarts from page 1.
                TextButton(onClick = { load(1) }) { Text(if (arabic) "إعادة المحاولة" else "Retry") }
            }
        }
        when {
            // The spinner appears only when nothing is listed. Reloads that already have items
            // keep the old list visible.
            loading.value && notifications.value.isEmpty() -> Box(Modifier.fillMaxWidth().padding(AppSpacing.xl), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Not loading and empty. After a failed first load this text shows together with the
            // error line.
            notifications.value.isEmpty() -> Text(
                if (arabic) "لا توجد إشعارات" else "No notifications",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> LazyColumn(
                verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                contentPadding = PaddingValues(bottom = AppSpacing.lg),
            ) {
                // Keyed by id, so a reload that reorders or replaces the list keeps each card's
                // remembered click handler with its own notification.
                items(notifications.value, key = { it.id }, contentType = NullContentType) { item ->
                    val modifier = Modifier.fillMaxWidth()
                    // The click handler is rebuilt only when the item, scope, session, api or language
                    // flag changes. The MutableState holders are left out of this check, so the cached
                    // lambda keeps the holders it captured.
                    val onClick = remember(item, scope, session, api, arabic) {
                        // The action receives this item and every shared holder.
                        GuardianNotificationMarkReadAction(item, scope, notifications, unreadCount, unreadOnly, session, api, error, loadSerial, loading, loadingMore, offline, pageNumber, totalPages, arabic)
                    }
                    val clickableModifier = modifier.clickable(onClick = onClick)
                    // Unread items use the primary container colour, in addition to the dot and
                    // bold title drawn inside.
                    val color = if (item.isRead) {
                        MaterialTheme.colorScheme.surface
                    } else {
                        MaterialTheme.colorScheme.primaryContainer
                    }
                    val shape = RoundedCornerShape(AppRadius.lg)
                    // The notification opened from outside gets a thicker, primary-colored border
                    val isInitialTarget = item.id == initialNotificationId
                    val borderWidth = if (isInitialTarget) 2.dp else 1.dp
                    val borderColor = if (isInitialTarget) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outlineVariant
                    }
                    Surface(
                        modifier = clickableModifier,
                        shape = shape,
                        color = color,
                        border = BorderStroke(borderWidth, borderColor),
                        content = {
                            GuardianNotificationListItem(item = item)
                        }
                    )
                }
                // The footer exists only while more pages remain. After a failed refresh that
                // zeroes both counters, it is hidden.
                if (pageNumber.intValue < totalPages.intValue) {
                    item {
                        // The footer reaching the screen asks for the next page.
                        LaunchedEffect(pageNumber.intValue, loading.value) {
                            // Keyed on page and loading, so each time a page lands and loading
                            // clears, the effect re-runs and asks for the next page. Example: with
                            // page 1 of 3 it calls load(2), then load(3), and at page 3 the footer
                            // disappears.
                            if (!loading.value) load(pageNumber.intValue + 1)
                        }
                        AppComposables.notificationsLoadingMoreItem(this)
                    }
                }
            }
        }
    }
}

/**
 * One notification: an unread dot, title, body, the delay and its reason for delay notices, and
 * the local time it was created.
 */
@Composable
internal fun GuardianNotificationListItem(item: GuardianNotificationItem) {
    val arabic = LocalParentLanguage.current.startsWith("ar")
    Row(modifier = Modifier.fillMaxWidth().padding(AppSpacing.md), horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        // The 8 dp dot, pushed down 6 dp, sits beside the title only for unread items.
        if (!item.isRead) {
            Box(Modifier.padding(top = 6.dp).size(8.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
            Text(item.title, style = MaterialTheme.typography.titleSmall, fontWeight = if (item.isRead) FontWeight.Normal else FontWeight.Bold)
            Text(item.body, style = MaterialTheme.typography.bodyMedium)
            // The delay and reason lines appear only for this type. A null delay or a blank reason
            // is skipped.
            if (item.type == "transport_run_delay") {
                item.delayMinutes?.let { Text(if (arabic) "التأخير: $it دقيقة" else "Delay: $it min", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                item.reason?.takeIf { it.isNotBlank() }?.let { Text(if (arabic) "السبب: $it" else "Reason: $it", style = MaterialTheme.typography.bodySmall) }
            }
            // The creation time is shown through localTime, the same helper the home screen uses.
            Text(localTime(item.createdAtUtc), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}
