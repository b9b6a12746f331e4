/*
 * Lists the outcomes a route progress check can report, with Ready first.
 */
package com.eldabex.familyapp

enum class RouteProgressState {
    Ready,
    NoRoute,
    NoDestination,
    NoLocation,
    StaleLocation,
    InaccurateLocation,
    Disconnected,
    OffRoute,
    Ambiguous,
    DestinationBehind
}
