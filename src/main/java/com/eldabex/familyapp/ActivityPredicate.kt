/*
 * True only for Activity instances; null or anything else gives false.
 */
package com.eldabex.familyapp

import android.app.Activity

internal object ActivityPredicate : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is Activity
}
