/*
 * Orders absence notices ascending by serviceDate.
 */
package com.eldabex.familyapp.data.api

import com.eldabex.familyapp.data.models.StudentTransportAbsenceNotice

class TransportAbsenceNoticeComparator<T> : Comparator<Any?> {
    /**
     * Both arguments are cast with as, so null or any non-notice value throws.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (a as StudentTransportAbsenceNotice).serviceDate,
        (b as StudentTransportAbsenceNotice).serviceDate
    )
}
