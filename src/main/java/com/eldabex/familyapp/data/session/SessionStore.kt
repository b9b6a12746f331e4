/*
 * Storage contract for the session bundle: read it back, overwrite it, or erase it.
 */
package com.eldabex.familyapp.data.session

interface SessionStore {
    suspend fun read(): GuardianSessionBundle?
    suspend fun save(bundle: GuardianSessionBundle)
    suspend fun clear()
}
