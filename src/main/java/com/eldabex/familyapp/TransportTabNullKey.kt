package com.eldabex.familyapp

/**
 * Returns null for every item, leaving default keys in place.
 */
internal object TransportTabNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
