/*
 * Exposes the Android guardian cache: initialize it once with a context, then fetch the current
 * store.
 */
package com.eldabex.familyapp.data.cache

import android.content.Context

fun initializeAndroidGuardianCache(context: Context) {
    AndroidGuardianCacheHolder.initialize(context.applicationContext)
}

fun platformGuardianCache(): CacheContract = AndroidGuardianCacheHolder.current()
