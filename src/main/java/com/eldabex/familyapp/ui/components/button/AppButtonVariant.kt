/*
 * Lists the five visual styles a button can be drawn in.
 */
package com.eldabex.familyapp.ui.components.button

/**
 * App button variants.
 */
enum class AppButtonVariant {
    Primary,
    Secondary,
    Outline,
    Ghost,
    Destructive
}
