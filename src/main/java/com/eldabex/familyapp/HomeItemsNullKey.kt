package com.eldabex.familyapp

/**
 * Key function that returns null for every item.
 */
object HomeItemsNullKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
