/*
 * Manages a guardian's sign-in state: an account session obtained at login, the school contexts
 * linked to it, and a per-school (tenant) session fetched with the account token. Remote calls go
 * through authorized, which uses a tenant token, or accountAuthorized, which uses the account
 * token; each retries once after a 401 by getting a new tenant session or refreshing the account
 * under refreshMutex. The fields are filled lazily from the SessionStore by loadStored and written
 * back by persist, which also raises sessionRevision and sets the state to Authenticated;
 * clearLocal wipes both. journeyEpoch advances on login and clear, so student lookups begun under
 * an earlier session are rejected.
 */
package com.eldabex.familyapp.data.session

import com.eldabex.familyapp.data.api.ApiException
import com.eldabex.familyapp.data.api.GuardianRemoteDataSource
import com.eldabex.familyapp.data.models.GuardianAccountSession
import com.eldabex.familyapp.data.models.GuardianSchoolContext
import com.eldabex.familyapp.data.models.GuardianSession
import com.eldabex.familyapp.data.models.LoginOutcome
import com.eldabex.familyapp.data.models.LoginRequest
import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.data.tracking.StudentJourneyGate
import com.eldabex.familyapp.notifications.StudentJourneyInvalidation
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Copies only the token and user fields; login uses it when the response carries a school session
 * but no account session.
 */
internal fun GuardianSession.toAccountSession(): GuardianAccountSession =
    GuardianAccountSession(
        accessToken = accessToken,
        accessTokenExpiresAtUtc = accessTokenExpiresAtUtc,
        refreshToken = refreshToken,
        refreshTokenExpiresAtUtc = refreshTokenExpiresAtUtc,
        userAccountId = userAccountId,
        userDisplayName = userDisplayName
    )

/**
 * Only the token and user fields are set, so any other GuardianSession fields keep their defaults
 * and the result is not tied to a school.
 */
internal fun toPresentationSession(account: GuardianAccountSession): GuardianSession = with(account) {
    GuardianSession(
        accessToken = accessToken,
        accessTokenExpiresAtUtc = accessTokenExpiresAtUtc,
        refreshToken = refreshToken,
        refreshTokenExpiresAtUtc = refreshTokenExpiresAtUtc,
        userAccountId = userAccountId,
        userDisplayName = userDisplayName
    )
}

/**
 * Only an ApiException with status 400 or 401 and one of the listed error codes counts as
 * definitive; a 401 with another code, a 500 or an IOException returns false, so refreshAccount
 * keeps the session instead of clearing it.
 */
internal fun isDefinitiveRefreshFailure(throwable: Throwable): Boolean {
    val api = throwable as? ApiException ?: return false
    if (api.statusCode !in setOf(400, 401)) return false

    return api.errorCode in setOf(
        "Authentication.InvalidRefreshToken",
        "Authentication.RefreshTokenInvalid",
        "Authentication.RefreshTokenExpired",
        "Authentication.RefreshTokenRevoked",
        "RefreshToken.Invalid",
        "RefreshToken.Expired",
        "RefreshToken.Revoked"
    )
}

// A missing or unparsable timestamp is treated as not expired.
internal fun isExpired(value: String?): Boolean {
    if (value == null) return false
    // The comparison uses <=, so a token whose expiry equals the current instant already counts as
    // expired.
    return runCatching { Instant.parse(value) <= Clock.System.now() }.getOrDefault(false)
}

class GuardianSessionManager(
    private val remote: GuardianRemoteDataSource,
    private val store: SessionStore = platformSessionStore(),
) {
    /**
     * refreshMutex makes concurrent 401s share one refresh, tenantMutex serializes fetching school
     * sessions, and studentMutex serializes freshStudent.
     */
    private val refreshMutex = Mutex()
    private val tenantMutex = Mutex()
    private val studentMutex = Mutex()
    private val journeys = StudentJourneyGate()
    private val _sessionRevision = MutableStateFlow(0L)
    private val _authenticationState = MutableStateFlow(GuardianAuthenticationState.LoggedOut)
    /**
     * acceptedJourneyEpoch records the journeyEpoch for which the journeys gate is valid, so the
     * gate is cleared on the first student fetch after a login or clear.
     */
    private var acceptedJourneyEpoch = 0L
    private var journeyEpoch = 0L
    /**
     * In-memory copy of the stored bundle; while all three are empty, loadStored reads the store
     * again.
     */
    private var account: GuardianAccountSession? = null
    private var contexts: List<GuardianSchoolContext> = emptyList()
    private var tenantSessions: Map<String, GuardianSession> = emptyMap()
    val sessionRevision: StateFlow<Long> = _sessionRevision
    val authenticationState: StateFlow<GuardianAuthenticationState> = _authenticationState

    /**
     * The loop refetches while the StudentJourneyInvalidation revision changes during the remote
     * call; if the epoch moved meanwhile, it throws instead of returning data from the previous
     * session.
     */
    suspend fun freshStudent(tenantId: String, studentId: String): StudentDetails { studentMutex.withLock {
        val epoch = journeyEpoch
        if (acceptedJourneyEpoch != epoch) { journeys.clear(); acceptedJourneyEpoch = epoch }
        while (true) {
            val revision = StudentJourneyInvalidation.revision.value
            val details = authorized(tenantId) { remote.student(it, studentId) }
            if (revision != StudentJourneyInvalidation.revision.value) continue
            if (epoch != journeyEpoch) {
                throw IllegalStateException("انتهت الجلسة")
            }
            return details.copy(
                transport = journeys.accept(tenantId, studentId, details.transport),
                tenantId = tenantId,
            )
        }
    } }

    /**
     * The whole pass is repeated if the invalidation revision moved while it ran, so every
     * returned transport belongs to the same revision.
     */
    suspend fun freshStudents(): List<StudentSummary> {
        while (true) {
            val revision = StudentJourneyInvalidation.revision.value
            val refreshed = students().map { student ->
                val tenantId = requireNotNull(student.tenantId)
                val details = freshStudent(tenantId, student.id)
                student.copy(transport = details.transport)
            }
            if (revision == StudentJourneyInvalidation.revision.value) return refreshed
        }
    }

    suspend fun restore(): GuardianSession? = restoreOutcome().let {
        (it as? LoginOutcome.Authenticated)?.session
    }

    /**
     * Returns null when nothing is stored or the stored bundle has no account; otherwise it
     * refreshes the contexts before reporting Authenticated.
     */
    suspend fun restoreOutcome(): LoginOutcome? {
        loadStored() ?: return null
        val account = account ?: return null
        try {
            refreshContexts()
        } catch (throwable: Throwable) {
            // Failures other than API errors keep a restored session usable
            // offline, as long as school contexts are already known.
            if (contexts.isEmpty() || throwable is ApiException) throw throwable
            _authenticationState.value = GuardianAuthenticationState.AuthenticatedOffline
            return LoginOutcome.Authenticated(toPresentationSession(account))
        }
        return LoginOutcome.Authenticated(toPresentationSession(account))
    }

    @Throws(ApiException::class, IOException::class)
    suspend fun login(countryCode: String, phoneNumber: String, password: String): LoginOutcome {
        // The phone number keeps only digits and loses leading zeros: "0 501-234" becomes
        // "0501234", then "501234".
        val payload = remote.login(LoginRequest(countryCode, phoneNumber.filter { it.isDigit() }.trimStart('0'), password))
        // Raising the epoch before replacing the account makes any freshStudent still in flight
        // throw.
        journeyEpoch += 1L
        account = payload.accountSession ?: payload.session?.toAccountSession() ?: throw ApiException("لم تُرجع الخدمة جلسة حساب صالحة")
        // School sessions of the previous account are dropped, so each school token is fetched
        // again with the new account token.
        tenantSessions = emptyMap()
        contexts = accountAuthorized { remote.guardianContexts(it) }
        persist()
        // When the server asks for a school choice, the caller gets the contexts and must then
        // call selectTenant.
        if (payload.requiresTenantSelection) return LoginOutcome.TenantSelectionRequired(contexts)
        return LoginOutcome.Authenticated(toPresentationSession(requireNotNull(account)))
    }

    suspend fun contexts(): List<GuardianSchoolContext> { loadStored(); return contexts }

    suspend fun selectTenant(tenantId: String): GuardianSession = tenantToken(tenantId)

    /**
     * Each summary is tagged with its school's tenant id and name; the list is empty when no
     * contexts are stored.
     */
    suspend fun students(): List<StudentSummary> {
        loadStored()
        return contexts.flatMap { context ->
            context.students.map {
                StudentSummary(
                    it.studentId,
                    it.fullName,
                    it.studentNumber,
                    it.gradeName,
                    it.className,
                    tenantId = context.tenantId,
                    schoolName = context.schoolName,
                )
            }
        }
    }

    /**
     * On a 401, except with the AccountDeletion.InvalidPassword code, the cached tenant session is
     * dropped, contexts are refreshed with failures ignored, and block runs once more with a new
     * tenant token; a second failure propagates.
     */
    suspend fun <T> authorized(tenantId: String, block: suspend (String) -> T): T {
        val session = tenantToken(tenantId)
        return try {
            block(session.accessToken)
        } catch (error: ApiException) {
            when {
                error.statusCode != 401 || error.errorCode == "AccountDeletion.InvalidPassword" -> throw error
                else -> {
                    tenantSessions = tenantSessions - tenantId
                    persist()
                    // If the school is no longer linked after this refresh, the following
                    // tenantToken call fails its require with IllegalArgumentException.
                    refreshContextsAfterSchoolFailure()
                    block(tenantToken(tenantId).accessToken)
                }
            }
        }
    }

    @Throws(ApiException::class)
    suspend fun <T> authorized(block: suspend (String) -> T): T {
        // Uses the first linked school; with none linked, it throws an ApiException with status
        // 401.
        val context = contexts().firstOrNull()
            ?: throw ApiException("لا توجد مدرسة مرتبطة بالحساب", 401)
        return authorized(context.tenantId, block)
    }

    /** The first school's tenant access token, as [authorized] without a tenant uses it. */
    @Throws(ApiException::class)
    suspend fun requireToken(): String = authorized { it }

    /**
     * Passing the rejected token lets a caller whose token another refresh already replaced get
     * the current session without a network call.
     */
    suspend fun refresh(rejectedAccessToken: String? = null): RefreshResult = refreshAccount(rejectedAccessToken)

    /**
     * Each distinct refresh token, the account's and each school's, is revoked once with failures
     * ignored; local state is cleared in any case.
     */
    suspend fun logout() {
        loadStored()
        (listOfNotNull(account?.refreshToken) + tenantSessions.values.map { it.refreshToken })
            .distinct().forEach { runCatching { remote.logout(it) } }
        clearLocal()
    }

    suspend fun clearLocal(definitivelyExpired: Boolean = false) {
        // The epoch bump invalidates in-flight student fetches, and the sessionRevision bump
        // notifies observers of the change.
        journeyEpoch += 1L
        account = null
        contexts = emptyList()
        tenantSessions = emptyMap()
        store.clear()
        _authenticationState.value = if (definitivelyExpired) {
            GuardianAuthenticationState.DefinitivelyExpired
        } else {
            GuardianAuthenticationState.LoggedOut
        }
        _sessionRevision.value++
    }

    suspend fun accountSession(): GuardianAccountSession? = loadStored()?.account

    suspend fun tenantAccessToken(tenantId: String): String = tenantToken(tenantId).accessToken

    suspend fun session(): GuardianSession? {
        loadStored()
        // Returns the cached session of the first school only, or null if none has been fetched
        // yet; it does not fetch one.
        return contexts.firstOrNull()?.let { tenantSessions[it.tenantId] }
    }

    /**
     * Throws IllegalArgumentException for a tenant that is not linked; a fetched session is
     * stamped with tenant id, school name and the account's user identity, then checked by
     * validateGuardian before caching.
     */
    private suspend fun tenantToken(tenantId: String): GuardianSession = tenantMutex.withLock {
        loadStored()
        require(contexts.any { it.tenantId == tenantId }) { "المدرسة غير متاحة لهذا الحساب" }
        // A cached session is reused until its access token expires; this return exits withLock,
        // which still releases the mutex.
        tenantSessions[tenantId]?.takeUnless { isExpired(it.accessTokenExpiresAtUtc) }?.let { return it }
        val context = contexts.first { it.tenantId == tenantId }
        val fresh = accountAuthorized { remote.tenantSession(it, tenantId) }.copy(
            tenantId = tenantId,
            schoolName = context.schoolName,
            userAccountId = account?.userAccountId,
            userDisplayName = account?.userDisplayName,
        )
        validateGuardian(fresh)
        tenantSessions = tenantSessions + (tenantId to fresh)
        persist()
        fresh
    }

    private suspend fun refreshContextsAfterSchoolFailure() {
        runCatching { refreshContexts() }
    }

    private suspend fun refreshContexts() {
        contexts = accountAuthorized { remote.guardianContexts(it) }
        // School sessions of schools no longer in the contexts are dropped together with them.
        tenantSessions = tenantSessions.filterKeys { tenantId ->
            contexts.any { it.tenantId == tenantId }
        }
        persist()
    }

    private suspend fun <T> accountAuthorized(block: suspend (String) -> T): T {
        loadStored()
        var current = account ?: throw ApiException("انتهت الجلسة", 401)
        // An expired access token is refreshed before the call, sparing a request that would fail
        // with a 401.
        if (isExpired(current.accessTokenExpiresAtUtc)) {
            when (val result = refreshAccount()) {
                is RefreshResult.Success -> current = account ?: throw ApiException("انتهت الجلسة", 401)
                RefreshResult.DefinitivelyExpired -> throw ApiException("انتهت جلستك. يرجى تسجيل الدخول مجددًا.", 401)
                is RefreshResult.TemporarilyUnavailable -> throw result.cause
            }
        }
        return try {
            block(current.accessToken)
        } catch (error: ApiException) {
            when (error.statusCode) {
                401 -> {
                    // Passing the rejected token lets refreshAccount skip the network when another
                    // caller already refreshed; block is then retried once.
                    when (val result = refreshAccount(current.accessToken)) {
                        is RefreshResult.Success -> block(account?.accessToken ?: throw ApiException("انتهت الجلسة", 401))
                        RefreshResult.DefinitivelyExpired -> throw ApiException("انتهت جلستك. يرجى تسجيل الدخول مجددًا.", 401)
                        is RefreshResult.TemporarilyUnavailable -> throw result.cause
                    }
                }
                else -> throw error
            }
        }
    }

    private suspend fun refreshAccount(rejectedAccessToken: String? = null): RefreshResult = refreshMutex.withLock {
        loadStored()
        // Checks run in order: no account, an expired refresh token that also clears local state,
        // and then a token that was already replaced.
        val current = account ?: return@withLock RefreshResult.DefinitivelyExpired
        if (isExpired(current.refreshTokenExpiresAtUtc)) {
            clearLocal(definitivelyExpired = true)
            return@withLock RefreshResult.DefinitivelyExpired
        }
        if (rejectedAccessToken != null && current.accessToken != rejectedAccessToken) {
            return@withLock RefreshResult.Success(toPresentationSession(current))
        }
        _authenticationState.value = GuardianAuthenticationState.Refreshing
        val response = try {
            remote.refresh(current.refreshToken)
        } catch (throwable: Throwable) {
            if (!isDefinitiveRefreshFailure(throwable)) {
                // A failure that is not definitive keeps the stored session
                // and reports it as offline.
                _authenticationState.value = GuardianAuthenticationState.AuthenticatedOffline
                return@withLock RefreshResult.TemporarilyUnavailable(throwable)
            }
            clearLocal(definitivelyExpired = true)
            return@withLock RefreshResult.DefinitivelyExpired
        }
        // Keeps the stored user id and display name, and takes the response's values only when the
        // stored ones are null.
        account = response.toAccountSession().copy(
            userAccountId = current.userAccountId ?: response.userAccountId,
            userDisplayName = current.userDisplayName ?: response.userDisplayName,
        )
        persist()
        RefreshResult.Success(toPresentationSession(requireNotNull(account)))
    }

    private suspend fun loadStored(): GuardianSessionBundle? {
        // Any in-memory state wins over the store, and the returned bundle then has no single
        // school session.
        if (account != null || contexts.isNotEmpty() || tenantSessions.isNotEmpty()) {
            return GuardianSessionBundle(account, contexts = contexts, schoolSessions = tenantSessions)
        }
        val stored = store.read() ?: return null
        account = stored.account
        contexts = stored.contexts
        tenantSessions = when {
            // A bundle holding only a single school session is moved into the map under its
            // tenantId; a school without a tenantId is dropped.
            stored.schoolSessions.isNotEmpty() -> stored.schoolSessions
            else -> stored.school?.let { school -> school.tenantId?.let { mapOf(it to school) } } ?: emptyMap()
        }
        return stored
    }

    private suspend fun persist() {
        store.save(GuardianSessionBundle(account, contexts = contexts, schoolSessions = tenantSessions))
        // Every save sets Authenticated, which also replaces a Refreshing or AuthenticatedOffline
        // state.
        _authenticationState.value = GuardianAuthenticationState.Authenticated
        _sessionRevision.value++
    }

    private fun validateGuardian(session: GuardianSession) {
        // Empty role or permission lists pass; the role is compared ignoring case, the permission
        // exactly.
        if (session.roles.isNotEmpty() && session.roles.none { it.equals("guardian", true) }) {
            throw ApiException("هذا الحساب غير مخصص لوليّ الأمر")
        }
        if (session.permissions.isNotEmpty() && "guardian.students.access" !in session.permissions) {
            throw ApiException("لا تملك صلاحية الوصول إلى الأبناء")
        }
    }
}
