package com.eldabex.familyapp

import androidx.compose.runtime.MutableState
import com.eldabex.familyapp.data.models.GuardianSharedTransportStop

/** Returns a click handler that marks the stop as the pending selection. */
private fun sharedStopSelection(stop: GuardianSharedTransportStop, pendingSelection: MutableState<GuardianSharedTransportStop?>): () -> Unit = { pendingSelection.value = stop }
