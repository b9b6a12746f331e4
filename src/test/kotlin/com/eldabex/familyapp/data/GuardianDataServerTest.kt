/*
 * Tests GuardianApi, GuardianSessionManager, the offline cache, the absence repository and the
 * home dashboard loader directly against the test server, without UI. Before each test the host
 * rule resets the server; then a new api, in-memory store and session manager log in as the seed
 * guardian. The tests cover per-school tokens and refresh outcomes, error bodies turned into
 * ApiException, queuing of absence changes made while the server is unreachable, and the seven-day
 * counts of the home insight.
 */
package com.eldabex.familyapp.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.eldabex.familyapp.data.api.ApiException
import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.cache.GuardianOfflineCache
import com.eldabex.familyapp.data.dashboard.GuardianHomeDashboardLoader
import com.eldabex.familyapp.data.models.GuardianServicePointUpdateRequest
import com.eldabex.familyapp.data.models.TransportAbsenceScope
import com.eldabex.familyapp.data.network.createHttpClient
import com.eldabex.familyapp.data.session.GuardianAuthenticationState
import com.eldabex.familyapp.data.session.GuardianSessionManager
import com.eldabex.familyapp.data.session.InMemorySessionStore
import com.eldabex.familyapp.data.session.RefreshResult
import com.eldabex.familyapp.data.transport.TransportAbsenceRepository
import com.eldabex.familyapp.testing.TestHost
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** GuardianApi and the session manager against the replacement server. */
@RunWith(AndroidJUnit4::class)
class GuardianDataServerTest {
    @get:Rule
    val host = TestHost.rule
    private val server get() = TestHost.server
    /**
     * Built on first use, which happens in signIn after the host rule has run.
     */
    private val api by lazy { GuardianApi(createHttpClient(), server.baseUrl) }
    private val store = InMemorySessionStore()
    private val session by lazy { GuardianSessionManager(api, store) }

    @Before
    fun signIn() = runBlocking {
        session.login("+963", "933111222", "parent123")
        // Returning Unit gives the @Before method a void-like result instead of login's return
        // value.
        Unit
    }

    /**
     * Runs the block and returns the ApiException it must throw; any other outcome fails the test.
     */
    private fun <T> failure(block: suspend () -> T): ApiException =
        assertThrows(ApiException::class.java) { runBlocking { block() } }

    @Test
    fun signInOpensSchoolSessionsAndRefreshFailuresKeepOrClearTheSession() = runBlocking {
        // One guardian login opens a session in both schools' tenants.
        assertEquals(setOf("north", "south"), session.contexts().map { it.tenantId }.toSet())
        assertEquals("Lina Haddad", session.authorized("north") { api.student(it, "s-lina") }.fullName)
        assertEquals("Omar Haddad", session.authorized("south") { api.student(it, "s-omar") }.fullName)
        // Each tenant has its own token, and requireToken gives the token of the first context.
        assertNotEquals(session.tenantAccessToken("north"), session.tenantAccessToken("south"))
        assertEquals(session.tenantAccessToken(session.contexts().first().tenantId), session.requireToken())

        // Same store, but a port with nothing listening. A refresh that cannot connect counts as
        // temporary, the state becomes AuthenticatedOffline and the stored session stays.
        val unreachable = GuardianSessionManager(GuardianApi(createHttpClient(), "http://127.0.0.1:1"), store)
        assertTrue(unreachable.refresh() is RefreshResult.TemporarilyUnavailable)
        assertEquals(GuardianAuthenticationState.AuthenticatedOffline, unreachable.authenticationState.value)
        assertNotNull(store.read())

        val stored = requireNotNull(store.read())
        // Replacing the refresh token with one the server does not accept makes the refresh
        // definitively expired, and the store is cleared.
        store.save(stored.copy(account = stored.account?.copy(refreshToken = "revoked")))
        val revoked = GuardianSessionManager(api, store)
        assertEquals(RefreshResult.DefinitivelyExpired, revoked.refresh())
        assertEquals(GuardianAuthenticationState.DefinitivelyExpired, revoked.authenticationState.value)
        assertNull(store.read())
    }

    @Test
    fun errorBodiesBecomeApiExceptionsWithStatusAndCode() = runBlocking {
        val deletion = failure { session.authorized("north") { api.requestAccountDeletion(it, "wrong") } }
        // A wrong password for deletion comes back as status 401 together with the server's error
        // code.
        assertEquals(401 to "AccountDeletion.InvalidPassword", deletion.statusCode to deletion.errorCode)

        val profile = session.authorized("north") { api.servicePoints(it, "s-lina") }
        val point = profile.points.first()
        // Sending revision - 1 makes the request stale. For example, a current revision of 5 is
        // sent as 4, and the server must answer with a revision conflict.
        val stale = GuardianServicePointUpdateRequest(profile.revision - 1, point.type, point.usage, point.latitude, point.longitude)
        val conflict = failure { session.authorized("north") { api.updateServicePoint(it, "s-lina", point.id, stale) } }
        assertTrue(conflict.isRevisionConflict)
    }

    @Test
    fun absenceChangeMadeOfflineIsQueuedAndSentOnceTheServerAnswers() = runBlocking {
        val cache = GuardianOfflineCache()
        // Three days after today in the device's time zone, so the date is in the future.
        val date = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.plus(DatePeriod(days = 3)).toString()
        // Called for its effect on the shared session while the server is still reachable, before
        // the offline repository uses it.
        session.tenantAccessToken("north")
        // The same session and cache, with the server out of reach.
        val offline = TransportAbsenceRepository(session, GuardianApi(createHttpClient(), "http://127.0.0.1:1"), cache)
        // The reason has surrounding spaces on purpose; the check at the end expects the server's
        // copy to be trimmed. An upsert made while unreachable must report pendingSync.
        assertTrue(offline.upsert("north", "s-lina", date, TransportAbsenceScope.WholeDay, "  مريضة ", null).pendingSync)
        val cached = offline.notices("north", "s-lina", forceRefresh = true)
        // A forced refresh without a server falls back to the cache. The cached list includes the
        // pending notice, and the queue holds exactly one change.
        assertTrue(cached.fromCache && cached.notices.single { it.serviceDate == date }.pendingSync)
        assertEquals(1, cache.transportAbsenceQueue("north").size)

        // The same cache with a working api: loading the notices sends the queued change first.
        // The server's copy then has the trimmed reason and no pending flag, and the queue is
        // empty.
        val online = TransportAbsenceRepository(session, api, cache).notices("north", "s-lina", forceRefresh = true)
        assertFalse(online.fromCache)
        assertEquals("مريضة" to false, online.notices.single { it.serviceDate == date }.let { it.reason to it.pendingSync })
        assertTrue(cache.transportAbsenceQueue("north").isEmpty())
    }

    @Test
    fun homeInsightCountsTheSevenDayHistory() = runBlocking {
        val omar = session.students().single { it.id == "s-omar" }
        val insight = GuardianHomeDashboardLoader(session, api, GuardianOfflineCache()).load(listOf(omar)).insights.single()
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        // Requests page 1 with size 100 from six days ago onward, which gives a seven-day window
        // that includes today.
        val week = session.authorized("south") { api.transportRuns(it, "s-omar", 1, 100, today.minus(DatePeriod(days = 6)).toString()) }.items
        // More than ten runs ensures the counts below are checked on real data.
        assertTrue(week.size > 10)
        // The insight's completed and boarded counts must equal the counts taken here from the
        // same window.
        assertEquals(week.count { it.runStatus == "Completed" } to week.count { it.boardedAtUtc != null }, insight.completedTripCount to insight.boardingCount)
        assertFalse(insight.historyUnavailable)
    }
}
