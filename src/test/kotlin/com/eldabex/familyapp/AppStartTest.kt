package com.eldabex.familyapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.core.content.res.ResourcesCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.eldabex.familyapp.testing.TestHost
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule(order = 0) val host = TestHost.rule
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSignInScreenWithTheAppsOwnResources() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Amanak Way", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Amanak Way").assertExists()
        val activity = compose.activity
        assertNotNull(activity.getDrawable(R.drawable.app_logo))
        assertNotNull(ResourcesCompat.getFont(activity, R.font.cairo_variable))
    }
}
