/*
 * Signs in the app and a separate probe session, shows the notifications screen and compares what
 * it displays with the server's first page. One test filters to unread items and marks one read.
 * The other stops the server so mark-all-read fails, then restarts it so the retry clears the
 * unread count.
 */
package com.eldabex.familyapp

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.eldabex.familyapp.data.session.GuardianSessionManager
import com.eldabex.familyapp.data.session.InMemorySessionStore
import com.eldabex.familyapp.testing.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NotificationsScreenTest {
    @get:Rule(order = 0) val host = TestHost.rule
    @get:Rule(order = 1) val compose = createComposeRule()

    private val api = GuardianAppComposition.api
    // A session of its own reads the server, so the screen's coroutines never wait on this one.
    private val probe = GuardianSessionManager(api, InMemorySessionStore())

    /**
     * Fetches the first page of 20 through the probe, so each call reflects the server's current
     * read state.
     */
    private fun serverPage() = runBlocking { probe.authorized { api.guardianNotifications(it, 1, 20, null) } }

    /**
     * With present set to false, it waits for the text to disappear instead.
     */
    private fun waitForText(text: String, present: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

    @Before
    fun open() {
        // Both sessions sign in before setContent, so the screen's first load already has a
        // session.
        runBlocking {
            GuardianAppComposition.session.login("+963", "933111222", "parent123")
            probe.login("+963", "933111222", "parent123")
        }
        compose.setContent { NotificationsScreen(Route.Notifications(), navigate = {}) }
    }

    @Test
    fun showsTheServersNotificationsFiltersUnreadAndMarksOneRead() {
        val page = serverPage()
        val read = page.items.first { it.isRead }
        val unread = page.items.first { !it.isRead }
        waitForText("غير المقروءة: ${page.unreadCount}")
        // Scrolling to a read item shows it is listed before the unread filter is applied.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(read.body))
        compose.onNodeWithText("غير المقروءة").performClick()
        // The read item leaving the list shows that the filter took effect.
        waitForText(read.body, present = false)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(unread.body))
        // onFirst is used because the same body can appear in more than one node.
        compose.onAllNodesWithText(unread.body).onFirst().performClick()
        // The header count drops by one once the tapped item is marked read.
        waitForText("غير المقروءة: ${page.unreadCount - 1}")
        // The reload after the read shows the whole first page again, read ones included.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(read.body)) }.isSuccess }
        assertEquals(page.unreadCount - 1, serverPage().unreadCount)
        assertTrue(serverPage().items.first { it.id == unread.id }.isRead)
    }

    @Test
    fun markAllReadRestoresTheListWhenItFailsAndClearsTheServerWhenItWorks() {
        val unreadCount = serverPage().unreadCount
        waitForText("غير المقروءة: $unreadCount")
        // With the server stopped, the request fails and the screen must return to its state
        // before the tap.
        TestHost.server.stop()
        compose.onNodeWithText("تحديد الكل كمقروء").performClick()
        waitForText("أنت غير متصل بالإنترنت.")
        // The count is unchanged, so the list was restored rather than left cleared.
        compose.onNodeWithText("غير المقروءة: $unreadCount").assertExists()
        TestHost.server.start()
        compose.onNodeWithText("تحديد الكل كمقروء").performClick()
        waitForText("غير المقروءة: 0")
        // The probe confirms that the server, not only the screen, now has no unread
        // notifications.
        assertEquals(0, serverPage().unreadCount)
    }
}
