/*
 * Drives the settings screen directly in a Compose test against the test server, without starting
 * the activity. Setup signs the shared app session in, loads its students, then hosts SettingsTab
 * in a composition whose language lives in local state, so switching language re-renders it in
 * place. Each test acts only through visible labels. It then checks the server's recorded state,
 * the session's authentication state, Robolectric's shadow notification manager or which texts
 * remain on screen. The host rule runs first, so the server, session and cache are reset before
 * the login.
 */
package com.eldabex.familyapp

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.eldabex.familyapp.data.network.createHttpClient
import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.eldabex.familyapp.data.session.GuardianAuthenticationState
import com.eldabex.familyapp.data.session.GuardianSessionManager
import com.eldabex.familyapp.data.session.InMemorySessionStore
import com.eldabex.familyapp.testing.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsTabTest {
    /**
     * Order 0 makes the host rule reset the server, the shared session and the cache before the
     * compose rule starts and before open() logs in.
     */
    @get:Rule(order = 0) val host = TestHost.rule
    @get:Rule(order = 1) val compose = createComposeRule()

    private val session = GuardianAppComposition.session
    /**
     * Only the onSignedOut callback sets this, so the deletion test can prove that a refused
     * deletion leaves the user signed in and an accepted one does not.
     */
    private var signedOut = false

    @Before
    fun open() {
        // The login goes through the shared GuardianAppComposition session, not a new one.
        // SettingsTab's own calls use that same session, and the deletion test reads its
        // authentication state at the end.
        val students = runBlocking { session.login("+963", "933111222", "parent123"); session.students() }
        compose.setContent {
            // The language is kept in remembered state and also provided through
            // LocalParentLanguage. Choosing a language therefore both passes the new value to
            // SettingsTab and changes texts read from the composition local.
            val language = remember { mutableStateOf("ar") }
            CompositionLocalProvider(LocalParentLanguage provides language.value) {
                // The logout request is a no-op here; the tests only observe the signed-out
                // callback.
                SettingsTab(language.value, { language.value = it }, students, onLogoutRequest = {}, onSignedOut = { signedOut = true })
            }
        }
    }

    /**
     * Polls for up to 10 seconds until at least one node carries exactly this text. Waiting
     * instead of asserting once covers the server round trip before a message appears.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun toggle(label: String) {
        // assertIsEnabled throws while the switch is disabled, and runCatching turns that into
        // false, so the poll retries until the switch can be clicked.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText(label).assertIsEnabled() }.isSuccess }
        compose.onNodeWithText(label).performScrollTo().performClick()
    }

    @Test
    fun notificationSwitchesChangeThePreferencesOnTheServer() {
        toggle("إشعارات النقل")
        // The server's state is read directly: the screen's coroutines hold the session while the main thread waits here.
        compose.waitUntil(10_000) { !TestHost.server.state.receivesTransportNotifications }
        // The flag is captured first, so the wait only checks that it flipped, whatever the seed
        // value was.
        val before = TestHost.server.state.students.getValue("s-lina").busApproach
        toggle("تنبيه اقتراب الحافلة · Lina Haddad")
        compose.waitUntil(10_000) { TestHost.server.state.students.getValue("s-lina").busApproach != before }
    }

    @Test
    fun passwordChangeAndAccountDeletionCheckTheCurrentPassword() {
        compose.onNodeWithText("تغيير كلمة المرور").performScrollTo().performClick()
        // The first attempt sends a wrong current password; the server must refuse it and the
        // screen must show the validation message.
        compose.onNodeWithText("كلمة المرور الحالية").performScrollTo().performTextInput("wrong-password")
        compose.onNodeWithText("كلمة المرور الجديدة").performScrollTo().performTextInput("newpass123")
        compose.onNodeWithText("حفظ كلمة المرور").performScrollTo().performClick()
        waitForText("تحقق من البيانات المدخلة ثم حاول مجددًا.")
        // The field is cleared first because performTextInput appends to any text already in it.
        compose.onNodeWithText("كلمة المرور الحالية").performScrollTo().performTextClearance()
        compose.onNodeWithText("كلمة المرور الحالية").performScrollTo().performTextInput("parent123")
        compose.onNodeWithText("حفظ كلمة المرور").performScrollTo().performClick()
        waitForText("تم تغيير كلمة المرور.")
        // A separate session manager with its own in-memory store logs in with the new password.
        // If that login throws, the test fails, which proves the change reached the server without
        // touching the shared session.
        runBlocking { GuardianSessionManager(GuardianApi(createHttpClient(), TestHost.server.baseUrl), InMemorySessionStore()).login("+963", "933111222", "newpass123") }

        compose.onNodeWithText("طلب حذف الحساب").performScrollTo().performClick()
        // The deletion form reuses the current-password label. The old password is now wrong, so
        // deletion must be refused with an error and signedOut must stay false.
        compose.onNodeWithText("كلمة المرور الحالية").performScrollTo().performTextInput("parent123")
        compose.onNodeWithText("تأكيد حذف الحساب").performScrollTo().performClick()
        waitForText("كلمة المرور غير صحيحة.")
        assertFalse(signedOut)
        compose.onNodeWithText("كلمة المرور الحالية").performScrollTo().performTextClearance()
        compose.onNodeWithText("كلمة المرور الحالية").performScrollTo().performTextInput("newpass123")
        compose.onNodeWithText("تأكيد حذف الحساب").performScrollTo().performClick()
        // With the new password the deletion succeeds, the screen calls onSignedOut and the shared
        // session must end in LoggedOut.
        compose.waitUntil(10_000) { signedOut }
        assertEquals(GuardianAuthenticationState.LoggedOut, session.authenticationState.value)
    }

    @Test
    fun testAlertPostsABusApproachNotificationAndEnglishChangesTheTexts() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The permission is granted before the click so that the test alert can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithText("تجربة تنبيه اقتراب الحافلة").performScrollTo().performClick()
        // The shadow manager records posted notifications; exactly one is expected, on the
        // bus-approach channel.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("bus_approach_alerts_v4"), posted.map { it.channelId })
        // After English is chosen, the test waits for the English heading and then checks the
        // matching Arabic heading is gone, so texts are replaced rather than added.
        compose.onNodeWithText("English").performScrollTo().performClick()
        waitForText("App appearance")
        assertTrue(compose.onAllNodesWithText("مظهر التطبيق").fetchSemanticsNodes().isEmpty())
    }
}
