/*
 * Runs MainActivity end to end against the test server after signing in through the UI, and checks
 * the home shell. It covers each child's status line and the bell's unread count, the children
 * list with its school filter and navigation to a detail screen, and the offline path where the
 * dashboard comes from the app's cache. Tests that stop the server restart it in a finally block,
 * because one server instance serves every test in the JVM.
 */
package com.eldabex.familyapp

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.eldabex.familyapp.data.dashboard.GuardianHomeDashboardLoader
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.eldabex.familyapp.testing.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class ShellHomeTest {
    @get:Rule(order = 0) val host = TestHost.rule
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun signIn() {
        // signIn is the shared extension from SignInTest.kt; it fills the phone and password
        // fields and presses the sign-in button.
        compose.signIn()
    }

    @Test
    fun homeShowsEachChildsLatestStatusAndTheBellTheUnreadCount() {
        // Lina is on board towards school, Omar waits for his outbound bus, Sara was dropped off.
        listOf("في الحافلة إلى المدرسة", "رحلة الذهاب جارية", "تم إنزاله").forEach { compose.waitForText(it) }
        // The unread count is recomputed from the server on every poll. The test therefore waits
        // for the bell node's text to match the server instead of fixing a number.
        compose.waitUntil(15_000) {
            val unread = TestHost.server.state.notifications.count { it.readAt == null }
            runCatching { compose.onNodeWithContentDescription("الإشعارات").assert(hasText("$unread")) }.isSuccess
        }
    }

    @Test
    fun theSchoolFilterNarrowsTheChildrenAndAChildOpensItsDetail() {
        compose.waitForText("أبنائي")
        compose.onNodeWithText("أبنائي").performClick()
        compose.waitForText("Lina Haddad")
        // hasClickAction picks the filter's clickable anchor and not other nodes with the same
        // text. The option is then chosen inside the popup for the same reason.
        compose.onNode(hasText("كل المدارس") and hasClickAction()).performClick()
        compose.onNode(hasText("South Hill School") and hasAnyAncestor(isPopup())).performClick()
        // Filtering to the other school must drop the first child's card; waiting for it to vanish
        // avoids racing the recomposition.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Lina Haddad").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Omar Haddad").performClick()
        // The list's tab title disappearing shows that the detail screen replaced the list. The
        // name is then matched as a substring, since the detail may show it inside longer text.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("أبنائي").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Omar Haddad", substring = true)
    }

    @Test
    fun withTheServerStoppedHomeShowsTheCachedChildren() {
        compose.waitForText("تم إنزاله")
        // The server stops before recreate, so the new activity's loads fail and must fall back to
        // cached data with a saved-data notice.
        TestHost.server.stop()
        try {
            compose.activityRule.scenario.recreate()
            compose.waitForText("تعرض بيانات محفوظة", substring = true)
            listOf("Lina Haddad", "Omar Haddad", "Sara Haddad").forEach { compose.waitForText(it) }
        } finally {
            TestHost.server.start()
        }
    }

    @Test
    fun offlineTheDashboardIsDatedByItsOldestSavedHistory() {
        // Waiting for the last child's status gives the app time to fetch and cache the home data
        // before the cache is read.
        compose.waitForText("تم إنزاله")
        val app = GuardianAppComposition
        runBlocking {
            val students = app.cache.students(null)!!.value
            val account = app.session.accountSession()?.userAccountId
            // The first child's history is saved again a moment later than the others.
            Thread.sleep(20)
            // The first child's history is saved again unchanged, which only moves its savedAtUtc
            // later. For example, saves at t for every child, then t+20ms for the first, give a
            // minimum of t, so the loader must report the oldest time rather than the first or the
            // newest.
            val first = students.first()
            app.cache.saveHomeHistory(first.tenantId, account, first.id, app.cache.homeHistory(first.tenantId, account, first.id)!!.value)
            val oldest = students.minOf { app.cache.homeHistory(it.tenantId, account, it.id)!!.savedAtUtc }
            TestHost.server.stop()
            try {
                // A new loader over the app's session, api and cache, run with the server down,
                // must take the cache path and report that oldest time.
                val result = GuardianHomeDashboardLoader(app.session, app.api, app.cache).load(students)
                assertEquals(true to oldest, result.fromCache to result.savedAtUtc)
            } finally {
                TestHost.server.start()
            }
        }
    }
}
