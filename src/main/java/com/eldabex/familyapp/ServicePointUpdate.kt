package com.eldabex.familyapp

import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.api.ApiException
import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianServicePointMutationResult
import com.eldabex.familyapp.data.models.GuardianServicePointUpdateRequest
import com.eldabex.familyapp.data.models.StudentDetails

/**
 * Only edits an existing home point and never creates one. A null servicePointId throws
 * ApiException before any request is made. The current revision is sent as concurrencyVersion, and
 * blank notes are sent as null rather than an empty string.
 */
private suspend fun saveServicePoint(
    tenantId: String,
    api: GuardianApi,
    student: StudentDetails,
    usage: Int,
    selected: Pair<Double, Double>,
    servicePointId: MutableState<String?>,
    revision: MutableState<Long>,
    text: MutableState<String>,
): GuardianServicePointMutationResult = api.updateServicePoint(
    tenantId = tenantId,
    studentId = student.id,
    servicePointId = servicePointId.value
        ?: throw ApiException("لا توجد نقطة منزل حالية لتعديلها"),
    request = GuardianServicePointUpdateRequest(
        concurrencyVersion = revision.value,
        displayName = "Home",
        usage = servicePointUsage(usage),
        latitude = selected.first,
        longitude = selected.second,
        effectiveNotes = text.value.ifBlank { null },
    ),
)
