/*
 * Decodes encoded polyline strings into latitude/longitude points, accumulating deltas.
 */
package com.eldabex.familyapp.data.transport

data class RoadGeometryPoint(val latitude: Double, val longitude: Double)

/**
 * Decodes Google's encoded polyline format (precision 1e5). A truncated string throws.
 */
fun decodeGoogleEncodedPolyline(encoded: String): List<RoadGeometryPoint> {
    val points = mutableListOf<RoadGeometryPoint>()
    var index = 0
    var latitude = 0
    var longitude = 0
    fun nextValue(): Int {
        var result = 0
        var shift = 0
        do {
            require(index < encoded.length) { "Truncated encoded polyline" }
            // Each character minus 63 is one 5-bit chunk; bit 0x20 set means another chunk
            // follows.
            val chunk = encoded[index++].code - 63
            result = result or ((chunk and 0x1f) shl shift)
            shift += 5
        } while (chunk >= 0x20)
        // The low bit marks a negative value: a result of 3 gives (1).inv() = -2, and a result of
        // 4 gives 2.
        return if (result and 1 != 0) (result shr 1).inv() else result shr 1
    }
    while (index < encoded.length) {
        // Values are deltas added to the previous point's running totals.
        latitude += nextValue()
        longitude += nextValue()
        points += RoadGeometryPoint(latitude / 1e5, longitude / 1e5)
    }
    return points
}
