/*
 * Supplies a single shared function object that builds a GesturePriorityMapView from a context and
 * map options.
 */
package com.eldabex.familyapp

import android.content.Context

import com.google.android.gms.maps.GoogleMapOptions

internal object GesturePriorityMapViewFactory : (Context, GoogleMapOptions) -> GesturePriorityMapView {
    override fun invoke(context: Context, options: GoogleMapOptions): GesturePriorityMapView =
        GesturePriorityMapView(context, options)
}
