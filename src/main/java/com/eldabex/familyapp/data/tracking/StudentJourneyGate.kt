package com.eldabex.familyapp.data.tracking

import com.eldabex.familyapp.data.models.TransportSnapshot
import kotlinx.datetime.Instant

/**
 * Keeps boarding and final arrival sticky for one school/student. A run that is
 * replaced by a different run is retired for that student, and an older event of
 * the same run never replaces a newer one.
 */
internal class StudentJourneyGate {
    private data class Child(val school: String, val student: String)
    private val current = mutableMapOf<Child, TransportSnapshot?>()
    private val retired = mutableMapOf<Child, MutableSet<String>>()

    fun accept(
        school: String,
        student: String,
        incoming: TransportSnapshot?,
    ): TransportSnapshot? {
        val child = Child(school, student)
        val existing = current[child]
        val retiredRuns = retired.getOrPut(child) { mutableSetOf() }
        /**
         * A run retired for this child is ignored, even if it is newer.
         */
        if (incoming?.transportRunId in retiredRuns) return existing
        /**
         * Once the child is dropped off, later snapshots of that same run cannot change it.
         */
        if (existing?.transportRunId == incoming?.transportRunId &&
            existing?.studentStatus == "DroppedOff"
        ) return existing
        /**
         * Boarding cannot be undone by a late WaitingForPickup from the same run.
         */
        if (existing?.transportRunId == incoming?.transportRunId &&
            existing?.studentStatus == "OnBoard" &&
            incoming?.studentStatus == "WaitingForPickup"
        ) return existing

        /**
         * An unparsable timestamp becomes null, which turns off the ordering check below.
         */
        val existingEventAt = existing?.lastEventAtUtc?.let { runCatching { Instant.parse(it) }.getOrNull() }
        val incomingEventAt = incoming?.lastEventAtUtc?.let { runCatching { Instant.parse(it) }.getOrNull() }
        /**
         * Within one run, an event older than the stored one is dropped; equal times replace it.
         */
        if (existing?.transportRunId == incoming?.transportRunId &&
            existingEventAt != null && incomingEventAt != null &&
            incomingEventAt < existingEventAt
        ) return existing
        /**
         * On a run change, including to or from null, the old run is retired for this child.
         */
        if (existing?.transportRunId != incoming?.transportRunId) {
            existing?.transportRunId?.let(retiredRuns::add)
        }
        current[child] = incoming
        return incoming
    }

    fun clear() {
        current.clear()
        retired.clear()
    }
}
