package com.eldabex.familyapp.data.models

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

// ── Constants ─────────────────────────────────────────────────────────────────

const val TransportAbsenceReasonMaxLength = 500

/** Maximum days ahead an absence may be reported. */
const val TransportAbsenceMaxFutureDays = 365

// ── Pure helpers ──────────────────────────────────────────────────────────────

/**
 * Validates the submission parameters.
 *
 * Rules:
 *  - [serviceDate] must be today or in the future.
 *  - [serviceDate] must be no more than [TransportAbsenceMaxFutureDays] days ahead.
 *  - [reason] must not exceed [TransportAbsenceReasonMaxLength] characters.
 *
 * @param today The current local date.
 */
fun validateTransportAbsence(
    serviceDate: String,
    reason: String?,
    today: LocalDate,
): TransportAbsenceValidationError? {
    // A malformed date is reported as PastDate, since there is no separate error for bad format.
    val date = runCatching { LocalDate.parse(serviceDate) }.getOrNull()
        ?: return TransportAbsenceValidationError.PastDate  // unparseable → reject

    if (date < today) return TransportAbsenceValidationError.PastDate
    // The limit is inclusive: with today 2024-01-01 and 365 days, 2024-12-31 passes and 2025-01-01
    // is DateTooFar.
    if (date > today.plus(DatePeriod(days = TransportAbsenceMaxFutureDays))) {
        return TransportAbsenceValidationError.DateTooFar
    }
    // A null reason counts as length zero; length is measured before any trimming.
    if ((reason?.length ?: 0) > TransportAbsenceReasonMaxLength) {
        return TransportAbsenceValidationError.ReasonTooLong
    }
    return null
}

/**
 * Normalises a raw reason string: trims whitespace, returns null if blank.
 */
fun normalizeTransportAbsenceReason(reason: String?): String? =
    reason?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Whether this scope covers the given direction.
 */
fun TransportAbsenceScope.appliesTo(direction: String?): Boolean = when (this) {
    // WholeDay covers every direction, including a null or unrecognised one.
    TransportAbsenceScope.WholeDay -> true
    // Matching ignores case, so "toschool" counts; a null direction never matches a one-way scope.
    TransportAbsenceScope.ToSchool -> direction.equals("ToSchool", ignoreCase = true)
    TransportAbsenceScope.FromSchool -> direction.equals("FromSchool", ignoreCase = true)
}
