/*
 * Defines a suspending string key-value store with reads, writes and deletion by key prefix.
 */
package com.eldabex.familyapp.data.cache

interface CacheContract {
    suspend fun read(key: String): String?
    suspend fun write(key: String, value: String)
    suspend fun removeByPrefix(prefix: String)
}
