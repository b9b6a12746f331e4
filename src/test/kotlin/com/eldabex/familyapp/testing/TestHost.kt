package com.eldabex.familyapp.testing

import androidx.test.core.app.ApplicationProvider
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import stubs.server.ReplacementServer
import java.net.URI

/**
 * Shared host part for Robolectric tests (the device's parts, see decisions.md). Usage:
 *
 *     @RunWith(AndroidJUnit4::class)
 *     class SomeTest {
 *         @get:Rule(order = 0) val host = TestHost.rule            // before any activity starts
 *         @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()   // UI tests only
 *         ... TestHost.server.state ...
 *     }
 *
 * Surefire sets `familyapp.apiBaseUrl` (a free port reserved per build) and `java.security.properties` (Keystore stand-in) before the JVM's
 * first Application, so BuildConfig.BASE_HOST points at the replacement server, started here once per JVM.
 * `rule` starts it, initialises FirebaseApp from the google-services strings and calls resetAll() before each test.
 */
object TestHost {
    val server: ReplacementServer by lazy {
        // A Robolectric sandbox has its own copy of this object: the server of an earlier sandbox frees the port.
        (System.getProperties()["familyapp.testServer.stop"] as? Runnable)?.run()
        ReplacementServer(port = URI(System.getProperty("familyapp.apiBaseUrl")).port).start()
            .also { System.getProperties()["familyapp.testServer.stop"] = Runnable { it.stop() } }
    }

    val rule: TestRule get() = object : ExternalResource() {
        override fun before() { ensureStarted(); resetAll() }
    }

    fun ensureStarted() {
        server
        initFirebase()
    }

    fun initFirebase() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context, FirebaseOptions.fromResource(context)!!)
    }

    /** Seed state on the server; no signed-in session and no cached data in the app. */
    fun resetAll() {
        server.reset()
        runBlocking {
            GuardianAppComposition.session.clearLocal()
            GuardianAppComposition.cache.clearAll()
        }
    }
}
