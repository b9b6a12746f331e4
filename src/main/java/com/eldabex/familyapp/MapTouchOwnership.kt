/*
 * Tracks whether a map gesture is in progress and uses the callback to set the parent's intercept
 * flag true while the gesture is active and false once on release. Events before any ACTION_DOWN
 * pass to the map without touching that flag.
 */
package com.eldabex.familyapp

import android.view.MotionEvent

/** Owns one map gesture after ACTION_DOWN so its parent scroll container cannot steal the stream. */
class MapTouchOwnership(private val disallowParentIntercept: (Boolean) -> Unit) {
    private var active = false

    fun dispatch(action: Int, dispatchToMap: () -> Boolean): Boolean {
        if (action == MotionEvent.ACTION_DOWN) active = true
        if (active) disallowParentIntercept(true)
        val consumed = try {
            dispatchToMap()
        } catch (error: Throwable) {
            release()
            throw error
        }
        // Ownership ends when the map declines an event or the gesture ends with up or cancel; a
        // throwing dispatch also releases before rethrowing, so the parent does not stay blocked.
        if (!consumed || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) release()
        else if (active) disallowParentIntercept(true)
        return consumed
    }

    fun release() {
        if (!active) return
        active = false
        disallowParentIntercept(false)
    }
}
