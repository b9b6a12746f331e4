/*
 * Turns an item-to-key function into an index lookup over the list.
 */
package com.eldabex.familyapp

internal class SharedStopPickerKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any by { key(items[it]) }
