/*
 * Holds the sign-in helpers shared by the UI tests, plus tests of the sign-in screen itself. One
 * test checks that a successful sign-in survives activity recreation until the user signs out. The
 * other checks that an empty phone is rejected locally and that a wrong password shows the
 * server's error text. The helpers wait up to 15 seconds because screens load from the test
 * server.
 */
package com.eldabex.familyapp

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.eldabex.familyapp.testing.TestHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Waits until [text] is shown somewhere in the app. */
internal fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through the sign-in screen with the seed guardian's phone, with notifications allowed so no prompt covers the shell. */
internal fun AndroidComposeTestRule<*, *>.signIn(password: String = "parent123", phone: String = "933111222") {
    // Granting the notification permission before signing in keeps a permission prompt from
    // covering the shell.
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // Waits until the form shows exactly two editable fields; index 0 is then used for the phone
    // and index 1 for the password.
    waitUntil(15_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
    // Typing is skipped for an empty phone, so the form is submitted without one; the empty-phone
    // test relies on this.
    if (phone.isNotEmpty()) onAllNodes(hasSetTextAction())[0].performTextInput(phone)
    onAllNodes(hasSetTextAction())[1].performTextInput(password)
    onNode(hasText("تسجيل الدخول") and hasClickAction()).performClick()
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class SignInTest {
    @get:Rule(order = 0) val host = TestHost.rule
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signingInOpensTheShellWhichANewActivityRestoresUntilSignOut() {
        compose.signIn()
        compose.waitForText("أبنائي")
        compose.onNodeWithText("أبنائي").performClick()
        listOf("Lina Haddad", "Omar Haddad", "Sara Haddad").forEach { compose.waitForText(it) }

        // Recreating the activity checks that the signed-in session is restored and the children
        // list comes back without a new sign-in.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Omar Haddad")
        compose.onNodeWithText("الملف الشخصي").performClick()
        compose.onNode(hasText("تسجيل الخروج") and hasClickAction()).performScrollTo().performClick()
        // The first click opens a confirmation dialog. The second click matches the same label
        // only inside that dialog, so the profile button is not pressed again.
        compose.onNode(hasText("تسجيل الخروج") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("أهلاً بك")
    }

    @Test
    fun anEmptyPhoneIsRejectedLocallyAndAWrongPasswordShowsTheServersError() {
        compose.signIn(phone = "")
        compose.waitForText("رقم الهاتف مطلوب")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("933111222")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("wrong")
        compose.onNode(hasText("تسجيل الدخول") and hasClickAction()).performClick()
        compose.waitForText("رقم الهاتف أو كلمة المرور غير صحيحة.")
    }
}
