/*
 * Holds the result of comparing an exit location with its planned stop, exposing two flags derived
 * from the stored fields.
 */
package com.eldabex.familyapp.data.models

data class ExitLocationAssessment(
    val status: String,
    val exceptionCode: String?,
    val isException: Boolean,
    val distanceMeters: Double?,
    val thresholdMeters: Double?,
    val accuracyMeters: Double?,
    val maximumAccuracyMeters: Double?,
    val plannedTarget: HistoricalTransportLocation?
) {
    /**
     * True only for this exception code when a distance was also recorded.
     */
    val isOutsidePlannedStop: Boolean
        get() = isException && exceptionCode == "DropOffOutsidePlannedStop" && distanceMeters != null

    /**
     * True when status matches any of these four strings; each read builds a new set.
     */
    val isVerificationUnavailable: Boolean
        get() = status in setOf(
            "MissingLocation",
            "InsufficientAccuracy",
            "PlannedStopUnavailable",
            "UncertainDistance"
        )
}
