package com.eldabex.familyapp.data.session

import com.eldabex.familyapp.data.api.ApiException
import com.eldabex.familyapp.data.models.GuardianAccountSession
import com.eldabex.familyapp.data.models.GuardianSession
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Copies only the token, expiry and user fields; anything else on the school session is dropped.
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
 * Yields a session with only account fields set, so school-specific fields keep their defaults.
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
 * Only 400 or 401 with one of the listed refresh-token error codes counts as definitive; any other
 * throwable, status or code is treated as retryable.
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
    // Expiry exactly at the current instant counts as expired; a parse failure yields false.
    return runCatching { Instant.parse(value) <= Clock.System.now() }.getOrDefault(false)
}
