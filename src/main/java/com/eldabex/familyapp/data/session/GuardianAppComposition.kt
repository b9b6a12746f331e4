/*
 * Holds app-wide singletons, each built on first access. Session, transport absences and tracking
 * depend on the shared api or session, so touching them builds those first.
 */
package com.eldabex.familyapp.data.session

import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.cache.GuardianOfflineCache
import com.eldabex.familyapp.data.network.createHttpClient
import com.eldabex.familyapp.data.tracking.GuardianRunLocationClient
import com.eldabex.familyapp.data.transport.TransportAbsenceRepository
import com.eldabex.familyapp.settings.BuildConfiguration

object GuardianAppComposition {
    val api by lazy { GuardianApi(createHttpClient(), BuildConfiguration.current.apiBaseUrl) }
    val session by lazy { GuardianSessionManager(api) }
    val cache by lazy { GuardianOfflineCache() }
    val transportAbsences by lazy { TransportAbsenceRepository(session, api, cache) }
    /**
     * Tracking gets its own HTTP client instead of sharing the api's.
     */
    val tracking by lazy { GuardianRunLocationClient(createHttpClient(), session, BuildConfiguration.current.apiBaseUrl) }
}
