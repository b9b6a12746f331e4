/*
 * Holds one process-wide CacheContract backed by encrypted shared preferences. initialize builds
 * the store once, and later calls do nothing. current returns that store, or an in-memory map
 * store if initialize has not run yet. Preference keys are encrypted with AES-256-SIV and values
 * with AES-256-GCM under a master key.
 */
package com.eldabex.familyapp.data.cache

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.eldabex.familyapp.settings.BuildConfiguration

internal object AndroidGuardianCacheHolder {
    private var cache: CacheContract? = null

    fun initialize(context: Context) {
        // Repeat calls return early, so the store built from the first context stays in place.
        if (cache != null) return

        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // The file name includes the build's storageNamespace, so each namespace gets its own
        // preferences file.
        val preferences = EncryptedSharedPreferences.create(
            context,
            "amanakone_guardian_cache_${BuildConfiguration.current.storageNamespace}",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

        cache = object : CacheContract {
            override suspend fun read(key: String): String? = preferences.getString(key, null)

            override suspend fun write(key: String, value: String) {
                preferences.edit().putString(key, value).apply()
            }

            override suspend fun removeByPrefix(prefix: String) {
                val editor = preferences.edit()
                // Matching keys are found from a snapshot of all keys, removed through one editor,
                // and applied together.
                preferences.all.keys
                    .filter { it.startsWith(prefix) }
                    .forEach { editor.remove(it) }
                editor.apply()
            }
        }
    }

    fun current(): CacheContract {
        val current = cache

        if (current != null) return current

        // Not initialized yet: fall back to a throwaway in-memory cache.
        return object : CacheContract {
            /**
             * A new map is made on each call, so values written through one returned instance are
             * not visible through another.
             */
            private val values = mutableMapOf<String, String>()

            override suspend fun read(key: String): String? = values[key]

            override suspend fun write(key: String, value: String) {
                values[key] = value
            }

            override suspend fun removeByPrefix(prefix: String) {
                values.keys.filter { it.startsWith(prefix) }.forEach { values.remove(it) }
            }
        }
    }
}
