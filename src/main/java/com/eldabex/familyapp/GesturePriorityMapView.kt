/*
 * Wraps a map view so that every touch event's masked action goes through a MapTouchOwnership
 * before the normal map dispatch. Its callback asks the parent to stop or resume intercepting
 * touches. On detach, release runs before the superclass detach.
 */
package com.eldabex.familyapp

import android.content.Context
import android.view.MotionEvent
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView

class GesturePriorityMapView(
    context: Context,
    options: GoogleMapOptions,
) : MapView(context, options) {
    /**
     * The safe call on parent makes the callback do nothing while the view has no parent.
     */
    private val touchOwnership = MapTouchOwnership { disallow ->
        parent?.requestDisallowInterceptTouchEvent(disallow)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        return touchOwnership.dispatch(event.actionMasked) {
            super.dispatchTouchEvent(event)
        }
    }

    override fun onDetachedFromWindow() {
        touchOwnership.release()
        super.onDetachedFromWindow()
    }
}
