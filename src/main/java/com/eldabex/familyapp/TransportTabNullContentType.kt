package com.eldabex.familyapp

/**
 * Returns null for every item, leaving the default content type in place.
 */
internal object TransportTabNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
