/*
 * Runs process-wide setup when the application is created: build settings from BuildConfig first,
 * then the session store, guardian cache, map services and push registration, in that order.
 */
package com.eldabex.familyapp

import android.app.Application
import com.eldabex.familyapp.data.cache.initializeAndroidGuardianCache
import com.eldabex.familyapp.data.session.initializeAndroidSessionStore
import com.eldabex.familyapp.notifications.GuardianPushRegistration
import com.eldabex.familyapp.settings.BuildConfiguration

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        BuildConfiguration.initialize(
            environmentName = BuildConfig.APP_ENVIRONMENT,
            apiBaseUrl = BuildConfig.BASE_HOST,
        )
        initializeAndroidSessionStore(this)
        initializeAndroidGuardianCache(this)
        // MainActivity also calls this in its own onCreate.
        initializeGoogleMapsServices(this)
        GuardianPushRegistration.initialize(this)
    }
}
