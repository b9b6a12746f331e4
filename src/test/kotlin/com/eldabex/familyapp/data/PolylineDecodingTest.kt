/*
 * Checks decodeGoogleEncodedPolyline. A known encoded string must give the three listed points in
 * order, and a cut-off prefix of that string must raise IllegalArgumentException instead of
 * returning partial points.
 */
package com.eldabex.familyapp.data

import com.eldabex.familyapp.data.transport.RoadGeometryPoint
import com.eldabex.familyapp.data.transport.decodeGoogleEncodedPolyline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PolylineDecodingTest {
    @Test
    fun decodesStandardEncodedPolylineAndRejectsTruncatedOne() {
        assertEquals(
            listOf(RoadGeometryPoint(38.5, -120.2), RoadGeometryPoint(40.7, -120.95), RoadGeometryPoint(43.252, -126.453)),
            decodeGoogleEncodedPolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@"),
        )
        assertThrows(IllegalArgumentException::class.java) { decodeGoogleEncodedPolyline("_p~iF~ps|U_") }
    }
}
