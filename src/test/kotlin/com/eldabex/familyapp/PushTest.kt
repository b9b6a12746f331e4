/*
 * Drives the messaging service directly through onNewToken and onMessageReceived, then inspects
 * Robolectric's notification manager and the server state. The tests cover token registration,
 * posting with deduplication, and the screens the content intents open. A required update must
 * show a blocking dialog. Notification permission is granted before each test so posting is not
 * refused.
 */
package com.eldabex.familyapp

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.eldabex.familyapp.notifications.GuardianFirebaseMessagingService
import com.eldabex.familyapp.testing.TestHost
import com.eldabex.familyapp.ui.components.input.supportedCountries
import com.eldabex.familyapp.ui.screen.LoginUiState
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PushTest {
    @get:Rule(order = 0) val host = TestHost.rule
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val session = GuardianAppComposition.session
    /**
     * Lazy, so the service is created inside a test, after the host rule is in place.
     */
    private val service by lazy { Robolectric.setupService(GuardianFirebaseMessagingService::class.java) }

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Builds a data-only message in process, so nothing goes through the network.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("guardian@fcm.googleapis.com").setData(mapOf(*data)).build())

    private fun waitForTexts(vararg texts: String) =
        compose.waitUntil(15_000) { texts.all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }

    @Test
    fun aTokenFromOnNewTokenIsRegisteredAfterSignIn() {
        // The token arrives before anyone is signed in, and the test expects it to be registered
        // once sign-in happens.
        service.onNewToken("fcm-token-1")
        runBlocking {
            // Runs the same sign-in path the login screen uses, with fresh state holders for
            // country, UI state and route.
            loginAndRoute(session, "933111222", "parent123", mutableStateOf(supportedCountries.first()), mutableStateOf(LoginUiState()), mutableStateOf<Route>(Route.Login))
        }
        // Registration happens in the background, so the server is polled for up to 10 seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (TestHost.server.state.devices.none { it.token == "fcm-token-1" } && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(TestHost.server.state.devices.any { it.token == "fcm-token-1" && it.platform == "Android" && it.isActive })
    }

    @Test
    fun pushesPostOnceAndTheirIntentsOpenTheirScreens() {
        runBlocking { session.login("+963", "933111222", "parent123") }
        push("type" to "transport_run_delay", "notificationId" to "n-delay", "transportRunId" to "run-omar", "occurredAtUtc" to "2026-01-05T07:00:00Z", "delayMinutes" to "10")
        val approach = arrayOf(
            "type" to "bus_approaching", "eventId" to "e-approach", "tenantId" to "north", "studentId" to "s-lina",
            "transportRunId" to "run-lina", "direction" to "ToSchool", "title" to "الحافلة تقترب", "body" to "ستصل الحافلة خلال دقائق.",
        )
        push(*approach)
        // The same event id is pushed twice, and the assertion below expects it to be posted once.
        push(*approach)
        push("type" to "student_boarded", "studentId" to "s-lina", "transportRunId" to "run-lina", "tenantId" to "north", "eventId" to "e-board")

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Four pushes give three notifications: one approach alert, and two on the transport
        // channel for the delay and the boarding.
        assertEquals(listOf("bus_approach_alerts_v4", "student_transport", "student_transport"), posted.map { it.channelId }.sorted())
        // Keys the saved content intents by their type extra; getValue fails the test if a type
        // has no notification.
        val byType = posted.map { shadowOf(it.contentIntent).savedIntent }.associateBy { it.getStringExtra("type") }
        // The delay notification opens the notifications screen, recognised by its mark-all-read
        // button.
        ActivityScenario.launch<MainActivity>(byType.getValue("transport_run_delay")).use { waitForTexts("تحديد الكل كمقروء") }
        // The boarding notification opens the child's detail screen, showing the back text and the
        // child's name.
        ActivityScenario.launch<MainActivity>(byType.getValue("student_boarded")).use { waitForTexts("رجوع", "Lina Haddad") }
    }

    @Test
    fun theServersRequiredUpdateBlocksWithItsDialog() {
        // The server requires an update before the activity starts.
        TestHost.server.state.setRequiredUpdate()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForTexts("يلزم تحديث التطبيق", "تحديث التطبيق")
            // No later option is offered, so the dialog cannot be put off.
            assertTrue(compose.onAllNodesWithText("لاحقًا").fetchSemanticsNodes().isEmpty())
        }
    }
}
