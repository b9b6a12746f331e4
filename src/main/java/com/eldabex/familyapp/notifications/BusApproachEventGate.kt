/*
 * Lets each event identity through only once within a seven-day window. It remembers the event by
 * its SHA-256 digest in an in-memory map and, when preferences are given, also in
 * SharedPreferences so the record survives a restart. Each acquire first prunes expired records
 * from both stores, then writes the new timestamp and trims both stores to 256 entries, oldest
 * first. Release forgets an identity so the same event can pass again.
 */
package com.eldabex.familyapp.notifications

import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.LinkedHashMap

internal class BusApproachEventGate(
    private val preferences: SharedPreferences? = null,
    private val nowMillis: () -> Long = System::currentTimeMillis
) {
    /**
     * Digest-keyed timestamps. This map is consulted before the preferences, so an entry here wins
     * over any persisted value.
     */
    private val recent = LinkedHashMap<String, Long>()

    @Synchronized
    fun tryAcquire(eventIdentity: String?): Boolean {
        // A blank identity cannot be matched against anything, so it always passes and leaves no
        // record.
        if (eventIdentity.isNullOrBlank()) return true
        val now = nowMillis()
        prune(now)
        val key = PreferencePrefix + sha256(eventIdentity)
        val previous = recent[key] ?: preferences?.getLong(key, 0L) ?: 0L
        // A zero timestamp means no record. An event first seen six days ago is rejected here; one
        // seen eight days ago was already removed by prune, so it passes.
        if (previous > 0L && previous >= now - RetentionMillis) return false

        recent[key] = now
        // Store only an irreversible digest, never the raw event identity.
        preferences?.edit()?.putLong(key, now)?.commit()
        trimToLimit()
        trimPersistedToLimit()
        return true
    }

    @Synchronized
    fun release(eventIdentity: String?) {
        if (eventIdentity.isNullOrBlank()) return
        val key = PreferencePrefix + sha256(eventIdentity)
        recent.remove(key)
        preferences?.edit()?.remove(key)?.commit()
    }

    private fun prune(now: Long) {
        val cutoff = now - RetentionMillis
        // Drops expired records from both stores. A persisted value under the prefix that is not a
        // Long counts as 0, so it is removed too.
        recent.entries.removeAll { (_, timestamp) -> timestamp < cutoff }

        val staleKeys = preferences?.all.orEmpty()
            .filter { (key, value) -> key.startsWith(PreferencePrefix) && (value as? Long ?: 0L) < cutoff }
            .keys
        if (staleKeys.isNotEmpty()) {
            preferences?.edit()?.apply {
                staleKeys.forEach { remove(it) }
                apply()
            }
        }
    }

    private fun trimToLimit() {
        while (recent.size > MaxEvents) {
            // Evicts the entry with the smallest timestamp first, from both the map and the
            // preferences.
            val oldest = recent.entries.minBy { it.value }.key
            recent.remove(oldest)
            preferences?.edit()?.remove(oldest)?.apply()
        }
    }

    private fun trimPersistedToLimit() {
        val entries = preferences?.all
            .orEmpty()
            .mapNotNull { (key, value) ->
                if (key.startsWith(PreferencePrefix) && value is Long) key to value else null
            }
            .sortedBy { it.second }
        val overflow = entries.size - MaxEvents
        if (overflow > 0) {
            preferences?.edit()?.apply {
                entries.take(overflow).forEach { (key, _) -> remove(key) }
                apply()
            }
        }
    }

    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private companion object {
        const val MaxEvents = 256
        /**
         * Seven days in milliseconds, which is 604,800,000.
         */
        const val RetentionMillis = 7L * 24L * 60L * 60L * 1000L
        const val PreferencePrefix = "approach_event_"
    }
}
