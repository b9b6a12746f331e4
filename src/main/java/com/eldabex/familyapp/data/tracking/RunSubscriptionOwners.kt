package com.eldabex.familyapp.data.tracking

/**
 * Tenant/student scoped ownership of live map subscriptions. Several children
 * may observe one run; a run is only released once no other child of the same
 * tenant still observes it.
 */
internal class RunSubscriptionOwners {
    private data class Child(val tenant: String, val student: String)

    private val owners = linkedMapOf<Child, String>()

    /**
     * One run per child; acquiring again for the same child replaces its earlier run.
     */
    fun acquire(tenant: String, student: String, run: String) {
        owners[Child(tenant, student)] = run
    }

    fun release(tenant: String, student: String): String? {
        val run = owners.remove(Child(tenant, student)) ?: return null
        // Another student of the same tenant on this run keeps it subscribed, so null is returned.
        val stillNeeded = owners.any {
            it.key.tenant == tenant && it.value == run
        }
        return run.takeUnless { stillNeeded }
    }

    /**
     * Follows acquisition order, since owners is a linked map.
     */
    fun students(): List<String> = owners.keys.map { it.student }

    fun clear() = owners.clear()
}
