package com.eldabex.familyapp

// Selector that yields null for every item.
private object HomeLazyNullKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null, whatever the item.
     */
    override fun invoke(ignored: Any?): Nothing? = null
}
