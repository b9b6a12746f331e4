package com.eldabex.familyapp.ui.components.button

/**
 * App button size variants.
 */
enum class AppButtonSize {
    /**
     * Size variants for app buttons; Icon is a separate size alongside Small, Medium and Large.
     */
    Small,
    Medium,
    Large,
    Icon
}
