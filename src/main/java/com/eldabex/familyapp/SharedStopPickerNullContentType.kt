/*
 * A content-type function that returns null for every item given.
 */
package com.eldabex.familyapp

internal object SharedStopPickerNullContentType: (Any?) -> Any? by { null }
