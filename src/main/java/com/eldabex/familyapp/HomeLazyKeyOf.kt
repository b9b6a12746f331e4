package com.eldabex.familyapp

/**
 * Maps a list index to its item's key; the index must be within items.
 */
private class HomeLazyKeyOf(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
