/*
 * Launches the main activity against the test host. Checks that the sign-in screen appears and
 * that the app's own drawable and the shared module's font both resolve.
 */
package com.eldabex.familyapp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.res.ResourcesCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.eldabex.familyapp.testing.TestHost
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.eldabex.familyapp.sharedUI.R as SharedR

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    /**
     * Order 0 makes the host rule the outermost one, so it is set up before the compose rule
     * launches MainActivity.
     */
    @get:Rule(order = 0) val host = TestHost.rule
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSignInScreenWithTheAppsOwnResources() {
        // Allows up to 15 seconds for the first screen, recognised by the app name text.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Hearthlink").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).assertExists()
        assertNotNull(compose.activity.getDrawable(R.drawable.app_logo))
        // SharedR refers to the shared UI module's resources, so this checks that its font
        // resolves from the activity's context.
        assertNotNull(ResourcesCompat.getFont(compose.activity, SharedR.font.cairo_variable))
    }
}
