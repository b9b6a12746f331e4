/*
 * Checks the run history on the transport tab through MainActivity against the test server. Setup
 * opens the tab, selects the first child and waits for yesterday's runs. The tests compare
 * on-screen positions to check newest-first order, swipe until the list reports that every earlier
 * run is shown, switch to another child, and open a run's detail screen. The 800dp-high window
 * keeps the list shorter than its content, so scrolling is needed.
 */
package com.eldabex.familyapp

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.eldabex.familyapp.testing.TestHost
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h800dp")
class TransportHistoryTest {
    @get:Rule(order = 0) val host = TestHost.rule
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val today get() = TestHost.server.state.today()

    @Before
    fun openTransportTab() {
        compose.signIn()
        compose.waitForText("النقل")
        compose.onNodeWithText("النقل").performClick()
        compose.waitForText("Lina Haddad")
        compose.onNode(hasText("Lina Haddad") and hasClickAction()).performClick()
        compose.waitForText("${today.minusDays(1)}", substring = true)
    }

    /**
     * Matches a node whose text contains the date and, if given, the direction text.
     */
    private fun row(date: Any, direction: String = "") = hasText("$date", substring = true) and hasText(direction, substring = true)

    /**
     * Returns the top edge of the first matching node in root coordinates; a smaller value means
     * higher on screen, which the ordering checks compare.
     */
    private fun top(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().first().boundsInRoot.top

    @Test
    fun theTabListsTheServersRunsNewestFirstAndLoadsTheNextPageOnScroll() {
        // Today's rows sit above yesterday's, and within one day the return run sits above the
        // outbound run, so the list is newest first.
        assertTrue(top(row(today)) < top(row(today.minusDays(1))))
        assertTrue(top(row(today.minusDays(1), "العودة")) < top(row(today.minusDays(1), "الذهاب")))
        // Page 1 holds today's run and the last days only; the oldest day (page 3) comes by scrolling.
        val oldest = "${today.minusDays(12)}"
        assertTrue(compose.onAllNodesWithText(oldest, substring = true).fetchSemanticsNodes().isEmpty())
        // Each poll swipes the scrollable list up once, until the end-of-history message appears.
        // The 30-second limit leaves room for several page fetches.
        compose.waitUntil(30_000) {
            compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
            compose.onAllNodesWithText("تم عرض جميع الرحلات السابقة.").fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitForText(oldest, substring = true)
    }

    @Test
    fun choosingAnotherChildShowsThatChildsRunsFromTheServer() {
        compose.onNode(hasText("Omar Haddad") and hasClickAction()).performClick()
        // Only Omar's whole-day absence three days ago gives absent rows.
        val absent = row(today.minusDays(3)) and hasText("غائب عن هذه الرحلة", substring = true)
        // performScrollToNode throws while no row matches, so the poll retries until the other
        // child's runs have loaded and the absent row can be reached.
        compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(absent) }.isSuccess }
    }

    @Test
    fun aRunOpensItsDetailsFromTheServerWithTheExitAssessment() {
        val run = row(today.minusDays(2), "العودة من المدرسة")
        // The list is scrolled to the row first, since it may lie below the visible area.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(run)
        compose.onNode(run).performClick()
        // The detail screen must show the bus, the exit assessment and the allowed distance taken
        // from the server's data.
        compose.waitForText("تفاصيل الرحلة")
        compose.waitForText("Bus 12", substring = true)
        compose.waitForText("نزل الطالب خارج نقطة النزول المخططة", substring = true)
        compose.waitForText("الحد المسموح 150 م", substring = true)
    }
}
