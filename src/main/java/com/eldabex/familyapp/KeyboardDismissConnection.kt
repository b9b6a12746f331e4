package com.eldabex.familyapp

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

// A user scroll with a vertical component clears focus, which hides the keyboard.
// Nothing is consumed, so the scroll itself goes on unchanged.
internal class KeyboardDismissConnection(
    private val focusManager: FocusManager,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Programmatic or fling scrolls, and purely horizontal drags, leave focus alone.
        if (source == NestedScrollSource.UserInput && available.y != 0f) {
            focusManager.clearFocus(force = true)
        }
        // Returning zero consumes nothing, so the child still receives the full scroll.
        return Offset.Zero
    }
}
