/*
 * Wraps isolateLeftToRightWhenNeeded in a private function object that takes a String and returns
 * a CharSequence.
 */
package com.eldabex.familyapp

import com.eldabex.familyapp.ui.text.isolateLeftToRightWhenNeeded

private object LeftToRightIsolation : (String) -> CharSequence {
    override fun invoke(text: String): CharSequence {
        return isolateLeftToRightWhenNeeded(text)
    }
}
