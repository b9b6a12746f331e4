package com.eldabex.familyapp

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// Selects the map position when a drag ends.
internal class TransportPointSelectionCollector(
    private val wasDragging: Ref.BooleanRef,
    private val onLocationSelected: (Double, Double) -> Unit,
    private val scope: CoroutineScope,
    private val onAddressResolved: (String) -> Unit,
    private val context: Context
) : FlowCollector<Pair<Boolean, LatLng>> {
    /**
     * Selection fires once per drag, on the transition from dragging to not dragging.
     */
    override suspend fun emit(pair: Pair<Boolean, LatLng>) {
        val (isDragging, position) = pair
        // Needs the previous dragging state; a first emission that is not dragging selects
        // nothing.
        if (wasDragging.element && !isDragging) {
            selectTransportPoint(onLocationSelected, scope, onAddressResolved, context, position)
        }
        // Stored after the check so the next emission compares against this one.
        wasDragging.element = isDragging
    }
}

// Reports the coordinate at once, then resolves its address in scope (the coordinate text when none is found).
internal fun selectTransportPoint(
    onLocationSelected: (Double, Double) -> Unit,
    scope: CoroutineScope,
    onAddressResolved: (String) -> Unit,
    context: Context,
    position: LatLng,
) {
    onLocationSelected(position.latitude, position.longitude)
    scope.launch { onAddressResolved(resolveReadableAddress(context, position) ?: coordinateLabel(position)) }
}
