/*
 * Enumerates the nine roles a transport map marker can carry.
 */
package com.eldabex.familyapp

enum class TransportMapMarkerRole {
    Pickup,
    DropOff,
    Both,
    Bus,
    School,
    Student,
    RouteStop,
    Start,
    End
}
