package com.eldabex.familyapp

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.eldabex.familyapp.testing.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The live map's feed and the lifecycle hub's status refresh against the replacement server. */
@RunWith(AndroidJUnit4::class)
class LiveTrackingTest {
    @get:Rule(order = 0) val host = TestHost.rule
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private val server get() = TestHost.server

    private fun signedIn(tenantId: String, studentId: String): StudentDetails = runBlocking {
        GuardianAppComposition.tracking.setForeground(true)
        GuardianAppComposition.session.login("+963", "933111222", "parent123")
        GuardianAppComposition.session.freshStudent(tenantId, studentId)
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    // The destination card's distance in metres ("… 1.2 كم …" or "… 430 م …"), null while none is shown.
    private fun remainingMeters(): Double? = compose.onAllNodes(hasText("على المسار المخطط", substring = true)).fetchSemanticsNodes()
        .firstNotNullOfOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString()?.let { Regex("([0-9.]+) (كم|م) ").find(it) } }
        ?.let { it.groupValues[1].toDouble() * if (it.groupValues[2] == "كم") 1000 else 1 }

    @Test
    fun theLiveScreenReceivesTheMovingBusAndTheRemainingDistanceFalls() {
        val lina = signedIn("north", "s-lina")
        compose.setContent { LiveTrackingScreen(Route.Live(lina)) {} }
        compose.waitUntil(20_000) { remainingMeters() != null }
        val first = remainingMeters()!!
        synchronized(server.state) { server.state.setProgress("run-lina", 0.9) }
        server.tick()
        compose.waitUntil(20_000) { (remainingMeters() ?: first) < first }
    }

    @Test
    fun aRunStatusChangedForAChildRefreshesItsStatus() {
        val omar = signedIn("south", "s-omar")
        compose.setContent { StudentDetailScreen(Route.Detail(omar)) {} }
        waitFor("بانتظار الحافلة")
        // Waits for a lifecycle watch that stays in place (a new session revision replaces the first one), and lets the
        // refresh that follows the hub connection settle, so only the event can bring the new status.
        fun omarWatch() = server.hub.conns.values.firstOrNull { "s-omar" in it.lifecycle }?.id
        do {
            compose.waitUntil(20_000) { omarWatch() != null }
            val watch = omarWatch()
            repeat(20) { Thread.sleep(100); compose.waitForIdle() }
        } while (omarWatch() != watch)
        // Just past boarding, so the boarding event is newer than the status the app holds.
        synchronized(server.state) { server.state.setProgress("run-omar", server.state.runs.getValue("run-omar").boardFraction + 0.005) }
        waitFor("في الحافلة")
    }
}
