/*
 * Runs the service point screens against the test server and checks results in the server's state,
 * not only on screen. Each test signs in, loads a fresh student record and sets the composable
 * under test directly. The first test picks a shared stop for a child's to-school point, and the
 * second forces a revision conflict and recovers from it. The third calls the map selector's
 * address helper with camera positions and state holders it builds itself.
 */
package com.eldabex.familyapp

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.eldabex.familyapp.testing.TestHost
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Student detail points, the shared-stop picker, the point editor and the selector's address rules. */
@RunWith(AndroidJUnit4::class)
class ServicePointScreensTest {
    @get:Rule(order = 0) val host = TestHost.rule
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so every access reads the server state as it is at that moment.
     */
    private val state get() = TestHost.server.state

    /**
     * Returns the student as the server holds it now, so the screen starts from server data.
     */
    private fun signedIn(tenantId: String, studentId: String): StudentDetails = runBlocking {
        GuardianAppComposition.session.login("+963", "933111222", "parent123")
        GuardianAppComposition.session.freshStudent(tenantId, studentId)
    }

    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun detailShowsTheServersPointsAndAChosenSharedStopBecomesTheChildsPoint() {
        val omar = signedIn("south", "s-omar")
        compose.setContent { StudentDetailScreen(Route.Detail(omar)) {} }
        // Waits for the server's points to load, recognised by a stop label.
        waitFor("Market Square")
        compose.onNodeWithText("نقطة العودة من المدرسة").assertExists()
        // Opens the shared-stop choice for the to-school point.
        compose.onNodeWithText("نقطة تجمع — نقطة الذهاب إلى المدرسة").performScrollTo().performClick()
        waitFor("In front of the bakery")
        // The first select picks a stop and opens a confirmation.
        compose.onNodeWithText("اختيار").performClick()
        waitFor("تأكيد نقطة التجمع")
        // Two select buttons exist now. This matches the one inside the confirmation, the one with
        // an ancestor that also holds the confirm title.
        compose.onNode(hasText("اختيار") and hasAnyAncestor(hasAnyDescendant(hasText("تأكيد نقطة التجمع")))).performClick()
        // Polls the server under its monitor until the child's current Pickup point refers to the
        // chosen shared stop.
        compose.waitUntil(15_000) {
            synchronized(state) { state.profiles.getValue("s-omar").points.any { it.isCurrent && it.usage == "Pickup" && it.sharedStopId == "ss-south-1" } }
        }
    }

    @Test
    fun aStaleRevisionShowsTheConflictAndTheLatestDataSavesTheMovedHomePoint() {
        val lina = signedIn("north", "s-lina")
        // Reads the home point and the revision under the server's monitor, as every state access
        // in these tests does.
        val home = synchronized(state) { state.profiles.getValue("s-lina").points.first { it.type == "Home" } }
        val revision = synchronized(state) { state.profiles.getValue("s-lina").revision }
        // Keeps the stored home point's id and usage, with new coordinates and the Guardian and
        // Confirmed values.
        val moved = com.eldabex.familyapp.data.models.GuardianServicePoint(home.id, "Home", home.usage, "Guardian", "Confirmed", 33.5201, 36.2871)
        val target = mutableStateOf<Route?>(null)
        // The point as the map left it; a stale revision, as if it had changed elsewhere meanwhile.
        compose.setContent { ServicePointEditorScreen(Route.Point(lina, moved, revision - 1)) { target.value = it } }
        // The server refuses a save with revision - 1 as stale, which brings up the conflict
        // message.
        compose.onNodeWithText("حفظ النقطة").performScrollTo().performClick()
        waitFor("استخدام البيانات الأحدث")
        // The app's own words for a 409, not the server's English detail.
        compose.onNodeWithText("تم تعديل البيانات من جهاز أو مستخدم آخر. راجع أحدث البيانات ثم أعد المحاولة.").assertExists()
        // Takes the latest server data; the conflict action disappears once the data is applied.
        compose.onNodeWithText("استخدام البيانات الأحدث").performScrollTo().performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("استخدام البيانات الأحدث")).fetchSemanticsNodes().isEmpty() }
        // Saving again succeeds, and the editor passes Route.Detail for the child to its navigate
        // callback.
        compose.onNodeWithText("حفظ النقطة").performScrollTo().performClick()
        compose.waitUntil(15_000) { target.value != null }
        assertEquals(Route.Detail(lina), target.value)
        val saved = synchronized(state) { state.profiles.getValue("s-lina").points.first { it.id == home.id } }
        // The moved coordinates reach the server, so taking the latest data kept the edit.
        assertEquals(33.5201 to 36.2871, saved.lat to saved.lng)
    }

    @Test
    fun aCameraTargetThatIsNotAUsableCoordinateLeavesTheAddress() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val address = mutableStateOf("Old street")
        val loading = mutableStateOf(false)
        val target = mutableStateOf(LatLng(33.5, 36.3))
        fun camera(lat: Double, lng: Double) = CameraPositionState(CameraPosition.fromLatLngZoom(LatLng(lat, lng), 15f))
        // A camera at 0, 0 is not taken as a usable target, so address, target and loading all
        // stay as they were.
        settleSelectedAddress(camera(0.0, 0.0), context, loading, target, address, isMoving = false)
        assertEquals(Triple("Old street", LatLng(33.5, 36.3), false), Triple(address.value, target.value, loading.value))
        // NaN, a latitude past 90 and a longitude past 180 are each rejected.
        assertFalse(isUsableMapCoordinate(Double.NaN, 36.3) || isUsableMapCoordinate(90.5, 36.3) || isUsableMapCoordinate(33.5, 181.0))
        // A moving camera marks the address as loading.
        settleSelectedAddress(camera(33.52, 36.29), context, loading, target, address, isMoving = true)
        assertTrue(loading.value)
        // No geocoder result on this host: the coordinate itself becomes the address.
        settleSelectedAddress(camera(33.52, 36.29), context, loading, target, address, isMoving = false)
        // At rest, the target takes the camera's position, loading clears, and the coordinate is
        // written with five decimals.
        assertEquals(Triple("33.52000, 36.29000", LatLng(33.52, 36.29), false), Triple(address.value, target.value, loading.value))
    }
}
