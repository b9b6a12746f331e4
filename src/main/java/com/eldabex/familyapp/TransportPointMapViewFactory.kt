package com.eldabex.familyapp

import android.content.Context
import com.google.android.gms.maps.GoogleMapOptions

/**
 * Map view factory for the small transport point map, building GesturePriorityMapView with the
 * given options.
 */
internal object TransportPointMapViewFactory : (Context, GoogleMapOptions) -> GesturePriorityMapView {
    override fun invoke(context: Context, options: GoogleMapOptions): GesturePriorityMapView {
        return GesturePriorityMapView(context, options)
    }
}
