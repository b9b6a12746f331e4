package com.eldabex.familyapp

/**
 * Maps a list index to the key of the item at that index; the index must be in range.
 */
class HomeItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
