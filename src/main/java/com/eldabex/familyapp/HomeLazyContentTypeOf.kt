package com.eldabex.familyapp

/**
 * Maps a list index to its item's content type; the index must be within items.
 */
private class HomeLazyContentTypeOf(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
