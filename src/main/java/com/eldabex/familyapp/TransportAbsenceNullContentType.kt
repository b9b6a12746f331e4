/*
 * Gives null as the content type for every item, whatever the item is.
 */
package com.eldabex.familyapp

internal object TransportAbsenceNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
