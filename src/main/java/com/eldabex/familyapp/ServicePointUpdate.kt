package com.eldabex.familyapp

import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.api.ApiException
import com.eldabex.familyapp.data.api.GuardianApi
import com.eldabex.familyapp.data.models.GuardianServicePointMutationResult
import com.eldabex.familyapp.data.models.GuardianServicePointUpdateRequest
import com.eldabex.familyapp.data.models.StudentDetails

/**
 * Only edits an existing home point and never creates one. A null servicePointId throws
 * ApiException before any request is made. The current revision is sent as expectedRevision, and
 * blank notes are sent as null rather than an empty string.
 */
internal suspend fun saveServicePoint(
    accessToken: String,
    api: GuardianApi,
    student: StudentDetails,
    usage: Int,
    selected: Pair<Double, Double>,
    servicePointId: MutableState<String?>,
    revision: MutableState<Long>,
    text: MutableState<String>,
): GuardianServicePointMutationResult = api.updateServicePoint(
    accessToken = accessToken,
    studentId = student.id,
    servicePointId = servicePointId.value
        ?: throw ApiException("لا توجد نقطة منزل حالية لتعديلها"),
    request = GuardianServicePointUpdateRequest(
        expectedRevision = revision.value,
        type = "Home",
        usage = servicePointUsage(usage),
        latitude = selected.first,
        longitude = selected.second,
        description = text.value.ifBlank { null },
    ),
)

// Route.Point.preferredUsage: 1 = to school, 2 = from school, anything else = both ways.
internal fun servicePointUsage(usage: Int): String = when (usage) {
    1 -> "Pickup"
    2 -> "DropOff"
    else -> "PickupAndDropOff"
}
