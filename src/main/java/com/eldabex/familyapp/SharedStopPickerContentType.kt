/*
 * Turns an item-to-content-type function into an index lookup over the list.
 */
package com.eldabex.familyapp

internal class SharedStopPickerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? by { contentType(items[it]) }
