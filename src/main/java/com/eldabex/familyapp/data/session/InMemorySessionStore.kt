/*
 * Keeps the bundle in a field, so saved sessions last only as long as this instance.
 */
package com.eldabex.familyapp.data.session

class InMemorySessionStore : SessionStore {
    private var bundle: GuardianSessionBundle? = null

    override suspend fun read(): GuardianSessionBundle? = bundle

    override suspend fun save(bundle: GuardianSessionBundle) {
        this.bundle = bundle
    }

    override suspend fun clear() {
        bundle = null
    }
}
