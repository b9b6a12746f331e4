package com.eldabex.familyapp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer handler that clears keyboard focus on any tap inside the modified area.
 */
internal class DismissKeyboardOnTapHandler(
    val focusManager: FocusManager,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { dismissKeyboard(focusManager) })
    }
}

// Clears focus even from a field that would keep it, which hides the keyboard.
internal fun dismissKeyboard(focusManager: FocusManager) = focusManager.clearFocus(force = true)
