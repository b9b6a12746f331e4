package com.eldabex.familyapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.models.StudentSummary

/**
 * Item content lambda for the home student list; each row is an ExceptionalTripCard that opens the
 * student's details.
 */
class HomeStudentItemContent(
    private val items: List<StudentSummary>,
    private val open: (StudentDetails) -> Unit
) : Function4<LazyItemScope, @ParameterName(name = "index") Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "CN(it)178@8834L22:LazyDsl.kt#428nma"
        )
        var dirty = changed
        // When the caller did not supply stability bits for the scope, they are computed here: 4
        // means changed, 2 means same.
        if ((changed and 6) == 0) {
            dirty = changed or
                if (composer.changed(itemScope)) {
                    4
                } else {
                    2
                }
        }
        // Index stability goes in bits 48: 32 means changed, 16 means same.
        if ((changed and 48) == 0) {
            dirty = dirty or
                if (composer.changed(index)) {
                    32
                } else {
                    16
                }
        }
        // The row is skipped when both parameters are known unchanged (146) and no forced
        // recompose bit is set.
        if (composer.shouldExecute(
                (dirty and 147) != 146,
                dirty and 1
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val student = items[index]
            composer.startReplaceGroup(1888081892)
            sourceInformation(
                composer,
                "CN(student)*1038@77551L29,1038@77522L58:App.kt#8us9g5"
            )
            sourceInformationMarkerStart(
                composer,
                -354735230,
                "CC(remember):App.kt#9igjgp"
            )
            // The click action is recreated only when the open callback or the student changes, so
            // the card receives a stable lambda.
            val invalid = composer.changed(open) or composer.changedInstance(student)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = HomeStudentOpenAction(
                    open = open,
                    student = student
                )
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            ExceptionalTripCard(
                student = student,
                onClick = onClick
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the previously composed card is reused unchanged.
            composer.skipToGroupEnd()
        }
        return
    }
}
