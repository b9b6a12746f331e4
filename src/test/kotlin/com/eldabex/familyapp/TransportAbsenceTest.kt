/*
 * Exercises the transport absence screen through MainActivity against the test server. Setup signs
 * in, opens the screen from Home and selects a child whose only seeded notice is cancelled. One
 * test refuses a past date, then creates, edits and cancels a notice while checking the server's
 * notice list. The other saves with the server stopped and checks that the notice is queued
 * locally, then sent once the server is back and the child's notices reload. Dates are relative to
 * the server's today, so inputs line up with the seed.
 */
package com.eldabex.familyapp

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.eldabex.familyapp.testing.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class TransportAbsenceTest {
    @get:Rule(order = 0) val host = TestHost.rule
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Getters, not stored values, so each read uses the current server state and its current date.
     */
    private val state get() = TestHost.server.state
    private val today get() = state.today()

    /** Signs in, opens the absence screen from Home and selects Sara (whose only notice is a cancelled one). */
    @Before
    fun openSarasNotices() {
        compose.signIn()
        compose.waitForText("طلب اعتذار عن النقل")
        compose.onNodeWithText("طلب اعتذار عن النقل").performClick()
        compose.waitForText("اعتذار جديد")
        selectChild("Sara Haddad")
    }

    /**
     * Selecting a child then waits for a text known to be in that child's list. The default is the
     * cancelled-status label from the seeded notice.
     */
    private fun selectChild(name: String, shown: String = "ملغى") {
        compose.onNode(hasText(name) and hasClickAction()).performClick()
        compose.waitForText(shown, substring = true)
    }

    /**
     * Reads the server state directly under its lock. The date is compared through its string
     * form, so LocalDate values from today.plusDays can be passed as they are.
     */
    private fun notice(date: Any) = synchronized(state) { state.notices.firstOrNull { it.studentId == "s-sara" && it.serviceDate == "$date" } }

    /**
     * A null date leaves the date field as it is, which the edit step uses. Otherwise
     * performTextReplacement overwrites the field instead of appending to it.
     */
    private fun submit(date: Any?, scope: String) {
        if (date != null) compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("$date")
        compose.onNode(hasText(scope) and hasClickAction()).performClick()
        compose.onNode(hasText("حفظ") and hasClickAction()).performClick()
    }

    @Test
    fun aNewNoticeIsSavedEditedAndCancelledAndAPastDateIsRefused() {
        compose.onNodeWithText("اعتذار جديد").performClick()
        submit(today.minusDays(1), "اليوم كاملاً")
        compose.waitForText("لا يمكن الاعتذار عن يوم مضى.")
        // The refused past date must leave no notice on the server.
        assertEquals(null, notice(today.minusDays(1)))

        val date = today.plusDays(4)
        submit(date, "الذهاب إلى المدرسة")
        compose.waitForText("تم حفظ اعتذار النقل بنجاح.")
        compose.waitForText("$date", substring = true)
        assertEquals("ToSchool", notice(date)?.scope)

        compose.onNode(hasText("تعديل") and hasClickAction()).performClick()
        submit(null, "العودة من المدرسة")
        // The edit reaches the server asynchronously, so the scope is polled instead of asserted
        // at once.
        compose.waitUntil(15_000) { notice(date)?.scope == "FromSchool" }
        compose.waitForText("العودة من المدرسة")

        compose.onNode(hasText("إلغاء") and hasClickAction()).performClick()
        compose.onNodeWithText("إلغاء الاعتذار").performClick()
        compose.waitForText("تم إلغاء اعتذار النقل.")
        assertEquals("Cancelled", notice(date)?.status)
        // Two cancelled labels are expected: the seeded notice and the one just cancelled.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("ملغى").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun withTheServerUnreachableTheNoticeWaitsForSyncAndReachesTheServerLater() {
        val date = today.plusDays(7)
        compose.onNodeWithText("اعتذار جديد").performClick()
        // The server stops after the form opens but before the save, so the save cannot reach it
        // and must be queued locally.
        TestHost.server.stop()
        try {
            submit(date, "اليوم كاملاً")
            compose.waitForText("تم الحفظ محلياً — بانتظار المزامنة")
            compose.waitForText("بانتظار المزامنة")
            // While the server was down, nothing may have arrived on it.
            assertEquals(null, notice(date))
        } finally {
            TestHost.server.start()
        }
        // Choosing the child again reloads its notices, which first sends the queued change.
        selectChild("Lina Haddad", "${today.plusDays(2)}")
        selectChild("Sara Haddad")
        // Polling the server confirms that the queued notice arrived as active. The pending label
        // must then leave the screen and the scope must be the whole day.
        compose.waitUntil(15_000) { notice(date)?.status == "Active" }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("بانتظار المزامنة").fetchSemanticsNodes().isEmpty() }
        assertTrue(notice(date)?.scope == "WholeDay")
    }
}
