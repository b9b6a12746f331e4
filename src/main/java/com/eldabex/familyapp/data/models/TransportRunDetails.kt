/*
 * Groups one student's state on one transport run and service date: boarding and exit times,
 * vehicle, actual versus planned drop-off with its assessment, and an optional absence that
 * defaults to null.
 */
package com.eldabex.familyapp.data.models

data class TransportRunDetails(
    val studentId: String,
    val transportRunId: String,
    val serviceDate: String,
    val direction: String,
    val runStatus: String,
    val studentState: String,
    val boardedAtUtc: String?,
    val exitedAtUtc: String?,
    val vehicleName: String?,
    val actualExitLocation: HistoricalTransportLocation?,
    val plannedDropOff: HistoricalTransportLocation?,
    val exitLocationAssessment: ExitLocationAssessment?,
    val transportAbsence: TransportAbsence? = null
)
