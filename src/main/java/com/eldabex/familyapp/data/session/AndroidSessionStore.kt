/*
 * Android entry points for the session store: setup hands the holder the application context, and
 * platformSessionStore returns the holder's store.
 */
package com.eldabex.familyapp.data.session

import android.content.Context
import com.eldabex.familyapp.data.models.GuardianAccountSession
import com.eldabex.familyapp.data.models.GuardianSession

internal fun GuardianSession.toAccount() = GuardianAccountSession(accessToken, accessTokenExpiresAtUtc, refreshToken, refreshTokenExpiresAtUtc, userAccountId, userDisplayName)

fun initializeAndroidSessionStore(context: Context) {
    // The application context lives as long as the process, so the singleton keeps no Activity
    // alive.
    AndroidSessionStoreHolder.initialize(context.applicationContext)
}

fun platformSessionStore(): SessionStore = AndroidSessionStoreHolder.current()
