/*
 * Builds a new GesturePriorityMapView from the given context and map options on each invocation.
 */
package com.eldabex.familyapp

import android.content.Context
import com.google.android.gms.maps.GoogleMapOptions

internal object NativeGoogleMapViewFactory : (Context, GoogleMapOptions) -> GesturePriorityMapView {
    override fun invoke(context: Context, options: GoogleMapOptions): GesturePriorityMapView {
        return GesturePriorityMapView(context, options)
    }
}
