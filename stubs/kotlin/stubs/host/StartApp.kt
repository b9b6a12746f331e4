// The start command (stands in for launching the app on a device): runs MainActivity under Robolectric against the
// replacement server with the host's stand-ins (Keystore provider via -Djava.security.properties, FirebaseApp),
// prints the texts of the first screen and, where NATIVE graphics works (x86_64), writes target/start-screen.png.
// With -Dfamilyapp.phone and -Dfamilyapp.password it then signs in as a person would and shows the next screen
// (target/signed-in-screen.png).
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dfamilyapp.apiBaseUrl=http://127.0.0.1:PORT]
// It uses a replacement server already listening at familyapp.apiBaseUrl, or starts one in this JVM.
package stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.eldabex.familyapp.MainActivity
import com.eldabex.familyapp.testing.TestHost
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.Socket
import java.net.URI

class StartRunner(type: Class<*>) : RobolectricTestRunner(type) {
    companion object {
        init { if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE") }
    }
}

@RunWith(StartRunner::class)
class StartApp {
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            // Nothing listens at the API address: start a replacement server in this JVM.
            if (runCatching { Socket("127.0.0.1", URI(System.getProperty("familyapp.apiBaseUrl")).port).close() }.isFailure) TestHost.server
            TestHost.initFirebase()
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        show("First screen", "start-screen.png")
        val phone = System.getProperty("familyapp.phone") ?: return
        val password = SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)
        compose.onAllNodes(hasSetTextAction() and !password).onFirst().performTextInput(phone)
        compose.onNode(hasSetTextAction() and password).performTextInput(System.getProperty("familyapp.password").orEmpty())
        compose.onAllNodes(hasText("تسجيل الدخول") and hasClickAction()).onFirst().performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(password).fetchSemanticsNodes().isEmpty() }
        Thread.sleep(3_000)
        show("Signed in", "signed-in-screen.png")
    }

    private fun show(title: String, png: String) {
        // Every window's texts: a dialog over the screen is a root of its own.
        fun shown() = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
        compose.waitUntil(20_000) { shown().isNotEmpty() }
        compose.waitForIdle()
        println("$title of ${compose.activity.packageName}:")
        shown().forEach { println("  $it") }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/$png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${File("target/$png").absolutePath}")
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).filter { it.isNotBlank() } +
            node.children.flatMap(::texts)
}
