/*
 * A function object that ignores its argument and always returns null.
 */
package com.eldabex.familyapp

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
