/*
 * Builds a single encrypted, preferences-backed session store and serves it. initialize must run
 * before current, which throws otherwise. The whole session is one JSON string under the "session"
 * key.
 */
package com.eldabex.familyapp.data.session

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.eldabex.familyapp.data.models.GuardianSession
import com.eldabex.familyapp.settings.BuildConfiguration
import kotlinx.serialization.json.Json

internal object AndroidSessionStoreHolder {
    private var store: SessionStore? = null

    fun initialize(context: Context) {
        // Repeat calls return early, so the first context and namespace decide the store.
        if (store != null) return
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        val preferences = EncryptedSharedPreferences.create(
            context,
            "amanakone_secure_session_${BuildConfiguration.current.storageNamespace}",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        store = object : SessionStore {
            // Falls back to the older single-session format when the stored value is not a bundle.
            override suspend fun read(): GuardianSessionBundle? = preferences.getString("session", null)?.let {
                // Decode errors become null instead of exceptions, so unreadable data reads as no
                // session.
                runCatching { Json.decodeFromString<GuardianSessionBundle>(it) }.getOrNull()
                    ?: runCatching { Json.decodeFromString<GuardianSession>(it) }
                        .getOrNull()
                        ?.let { session -> GuardianSessionBundle(session.toAccount(), session) }
            }
            // commit writes synchronously and returns false on failure, and check turns that false
            // into an IllegalStateException.
            override suspend fun save(bundle: GuardianSessionBundle) { check(preferences.edit().putString("session", Json.encodeToString(bundle)).commit()) { "Unable to persist Guardian session" } }
            // clear erases every key in this preferences file, not only the session entry.
            override suspend fun clear() { check(preferences.edit().clear().commit()) { "Unable to clear Guardian session" } }
        }
    }

    fun current(): SessionStore = checkNotNull(store) {
        "Android session store must be initialized from MyApplication before use."
    }
}
