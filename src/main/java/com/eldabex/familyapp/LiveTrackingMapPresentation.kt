/*
 * Builds the bilingual map model for a student's live transport screen.
 * liveTrackingMapPresentation reads the student's transport record and derives flags for tracking,
 * boarding and trip direction. It turns the school and student stops into markers when their
 * coordinates are usable, then uses those flags to choose status texts, the active destination and
 * its label. localizedText picks Arabic or English for every string. The result is an immutable
 * LiveTrackingMapPresentation, and no state is shared between calls.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.data.models.StudentDetails

/**
 * schoolMarker carries the pickup-adjusted school marker when one applies. destinationMarker and
 * destinationTitle have defaults so they can be left unset.
 */
internal data class LiveTrackingMapPresentation(
    val studentMarker: TransportPointMarker?,
    val schoolMarker: TransportPointMarker?,
    val onBoard: Boolean,
    val statusTitle: String,
    val statusDescription: String,
    val busTitle: String,
    val destinationMarker: TransportPointMarker? = null,
    val destinationTitle: String = "",
)

/**
 * Any code that begins with "ar" in any case, such as "ar-EG" or "AR", selects Arabic. Anything
 * else, such as "en" or "fr", gets English.
 */
internal fun localizedText(language: String, arabic: String, english: String): String =
    if (language.startsWith("ar", ignoreCase = true)) arabic else english

internal fun liveTrackingMapPresentation(student: StudentDetails, language: String): LiveTrackingMapPresentation {
    val transport = student.transport
    // A null transport or a null canTrack counts as not tracking. That forces both status flags
    // false and suppresses both stop markers.
    val transportTracking = transport?.canTrack == true
    val isOnBoard = transportTracking && transport?.studentStatus == "OnBoard"
    val isWaitingForPickup = transportTracking && transport?.studentStatus == "WaitingForPickup"
    // Direction is matched case-insensitively against fixed aliases. A null or unrecognised
    // direction leaves both isDropOff and isPickup false, so no active destination is chosen
    // below.
    val isDropOff = transport?.direction?.lowercase() in setOf("fromschool", "dropoff", "outbound")
    val isPickup = transport?.direction?.lowercase() in setOf("toschool", "pickup", "inbound")
    // The title falls back from a non-blank school name, to the stop label, to a localized
    // "School".
    val school = transport?.schoolStop
        ?.takeIf { transportTracking && it.kind.equals("School", ignoreCase = true) && isUsableMapCoordinate(it.latitude, it.longitude) }
        ?.let {
            TransportPointMarker(
                "school",
                it.latitude,
                it.longitude,
                student.schoolName?.takeIf(String::isNotBlank) ?: it.label ?: localizedText(language, "المدرسة", "School"),
                "school",
                role = TransportMapMarkerRole.School,
                snippet = localizedText(language, "موقع المدرسة في خطة هذه الرحلة", "School location in this trip plan")
            )
        }
    // The marker type and role follow direction: drop-off trips mark the stop as drop-off, and
    // every other direction, including unknown ones, marks it as pickup.
    val studentStop = transport?.studentStop
        ?.takeIf { transportTracking && it.kind.equals("StudentServicePoint", ignoreCase = true) && isUsableMapCoordinate(it.latitude, it.longitude) }
        ?.let {
            TransportPointMarker(
                "student-stop",
                it.latitude,
                it.longitude,
                it.label ?: student.fullName,
                if (isDropOff) "dropoff" else "pickup",
                role = if (isDropOff) TransportMapMarkerRole.DropOff else TransportMapMarkerRole.Pickup,
                snippet = localizedText(language, "نقطة الطالب المحفوظة في خطة هذه الرحلة — ليست موقعًا مباشرًا للطالب", "Student stop saved in this trip plan — not the student's live location")
            )
        }
    // While waiting for a pickup on a trip away from school, the school marker is the pickup point
    val pickup = school?.copy(
        snippet = localizedText(language, "نقطة صعود ${student.fullName} من المدرسة", "${student.fullName}'s pickup point at school")
    ).takeIf { isWaitingForPickup && isDropOff }
    val stopLabel = when {
        isOnBoard -> localizedText(language, "داخل الحافلة", "On board")
        isWaitingForPickup -> localizedText(language, "بانتظار الصعود", "Waiting for pickup")
        else -> localizedText(language, "حالة الرحلة غير متاحة", "Trip status unavailable")
    }
    // Branch order decides the text. On board wins first. The school-pickup text applies only when
    // a pickup marker exists. After that comes a saved student stop, then waiting with no usable
    // point.
    val locationExplanation = when {
        isOnBoard -> localizedText(
            language,
            "تم تأكيد صعود الطالب وفق آخر حالة من الرحلة. الدبوس يعرض آخر موقع للحافلة، وليس تتبّعًا منفصلًا للطالب.",
            "Boarding is confirmed by the latest trip status. The pin shows the last bus location, not separate student tracking."
        )
        isWaitingForPickup && isDropOff && pickup != null -> localizedText(
            language,
            "نقطة الصعود هي المدرسة؛ لم يتم تأكيد الصعود بعد.",
            "Pickup is at school; boarding has not yet been confirmed."
        )
        studentStop != null -> localizedText(
            language,
            "الدبوس يوضح نقطة الطالب المحفوظة في خطة الرحلة، وليس موقع الطالب الفعلي. لم يتم تأكيد الصعود بعد.",
            "The pin shows the student stop saved in the trip plan, not the student's actual location. Boarding has not yet been confirmed."
        )
        isWaitingForPickup -> localizedText(
            language,
            "نقطة الصعود غير متاحة حاليًا. لم يتم تأكيد الصعود بعد.",
            "The pickup point is currently unavailable. Boarding has not yet been confirmed."
        )
        else -> localizedText(language, "انتظر تحديث حالة الرحلة.", "Waiting for a trip status update.")
    }
    // For example, waiting on a "ToSchool" trip targets the student stop, while on board on a
    // "FromSchool" trip also targets the student stop.
    val activeDestination = when {
        isWaitingForPickup && isPickup -> studentStop
        isWaitingForPickup && isDropOff -> pickup ?: school
        isOnBoard && isPickup -> school
        isOnBoard && isDropOff -> studentStop
        else -> null
    }
    val destinationLabel = when {
        isWaitingForPickup && isPickup -> localizedText(language, "إلى نقطة صعود الطالب", "To the student's pickup point")
        isWaitingForPickup && isDropOff -> localizedText(language, "إلى المدرسة لصعود الطالب", "To school for pickup")
        isOnBoard && isPickup -> localizedText(language, "إلى المدرسة", "To school")
        isOnBoard && isDropOff -> localizedText(language, "إلى نقطة نزول الطالب", "To the student's drop-off point")
        else -> localizedText(language, "بانتظار تحديد الوجهة", "Waiting for destination")
    }

    // Passing pickup ?: school means the school marker shows the pickup snippet while waiting on a
    // drop-off trip. The bus title names the student only when on board.
    return LiveTrackingMapPresentation(
        studentStop,
        pickup ?: school,
        isOnBoard,
        stopLabel,
        locationExplanation,
        if (isOnBoard) "${student.fullName} — $stopLabel" else localizedText(language, "موقع الحافلة", "Bus location"),
        activeDestination,
        destinationLabel
    )
}
